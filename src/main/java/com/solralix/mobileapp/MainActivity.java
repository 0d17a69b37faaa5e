/*
 * Hosts the control panel in a Capacitor WebView. onCreate registers ApiHttpPlugin, sets up
 * browser-like back handling and a network callback that reloads the page when a network appears,
 * pads the root for insets on API 35+, adds a floating back button, sets a custom user agent, and
 * installs a WebView client. That client lets listed URLs and panel "ajaxj" requests skip the
 * bridge and passes the rest through ApiHttpPlugin.withOrigin. After each page load it toggles the
 * back button and records the URL in urlHistory, and the back button uses that list to return to
 * the last panel page. isNetworkCallbackRegistered tracks registration across onCreate, onResume
 * and onDestroy.
 */
package com.solralix.mobileapp;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
  /**
   * Host checks through isHostInDomain accept this exact host or any subdomain of it.
   */
  private static final String CONTROL_PANEL_DOMAIN = "cp.panel.example";
  private static final String CONTROL_PANEL_URL = "https://" + CONTROL_PANEL_DOMAIN;
  /**
   * Navigation to these hosts, or to their subdomains, stays inside the WebView.
   */
  private static final String[] IN_APP_DOMAINS = {
    "sprutio.panel.example",
    "term.panel.example",
    "panel-mail.example",
  };
  private final String[] IGNORE_URL_PREFIXES = {
          "https://cp.panel.example/aibolit-report",
          "https://cp.panel.example/log/download/",
          "https://cp.panel.example/fm",
          "https://cp.panel.example/shared",
          "https://cp.panel.example/sitemap-download",
          "https://cp.panel.example/pay/download/",
          "https://cp.panel.example/domains/service/",
          "https://cp.panel.example/domains/application/",
          "https://cp.panel.example/document/download/",
          "https://cp.panel.example/adminer",
          "https://cloud-service-upload.panel.example/cloud/image/upload"
  };

  /**
   * Created by addBackButton; show and hide return early while it is null.
   */
  private LinearLayout backButton;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;

  /**
   * Prevents registering the callback twice, and lets onDestroy unregister only what was actually
   * registered.
   */
  private boolean isNetworkCallbackRegistered = false;

  /**
   * Grows by one entry for each distinct URL that finishes loading and has no size limit.
   */
  List<String> urlHistory = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Registered before super.onCreate so the bridge built there includes this replacement for the
    // built-in CapacitorHttp.
    registerPlugin(ApiHttpPlugin.class);
    super.onCreate(savedInstanceState);

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Handle back button like in browser

        WebView webView = bridge.getWebView();
        // Uses the WebView's own back history, not urlHistory.
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }
    });

    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // The system also reports the current default network right after registration, so a reload
    // can happen soon after start.
    networkCallback = new ConnectivityManager.NetworkCallback() {
      // Reload the page once a network becomes available
      @Override
      public void onAvailable(Network network) {
        super.onAvailable(network);
        // Network callbacks arrive off the main thread, and the WebView may only be touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bridge.getWebView().reload();
          }
        });
      }

      @Override
      public void onLost(Network network) {
        super.onLost(network);
        // Handle network loss if necessary
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    };

    // For a newly created callback this unregister throws because it was never registered, and the
    // empty catch absorbs that.
    try {
      // Try to unregister it if exists
      connectivityManager.unregisterNetworkCallback(networkCallback);
      isNetworkCallbackRegistered = false;
    } catch (Exception e) {

    }

    try {
      // If registration throws, the flag stays false so onResume tries again.
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
      isNetworkCallbackRegistered = true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Applies only on API 35+, where edge-to-edge display is enforced; this color shows through
    // the padded system-bar areas.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      final FrameLayout rootLayout = findViewById(android.R.id.content);
      rootLayout.setBackgroundColor(Color.parseColor("#383847"));

      ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
        // The root is padded for system bars, display cutout and keyboard together, so page
        // content is never drawn under any of them.
        Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout() |
                WindowInsetsCompat.Type.ime()
        ).toPlatformInsets();

        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Consuming the insets stops child views, including the WebView, from applying them a
        // second time.
        return WindowInsetsCompat.CONSUMED;
      });
    }

    // Called after super.onCreate, when the content view already exists to hold the button.
    addBackButton();
    // This replaces the whole default user agent string rather than appending to it.
    bridge.getWebView().getSettings().setUserAgentString(
        "Panel App version 1.0"
    );

    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // Any exception in these checks is ignored, and the request falls through to normal
        // interception.
        try {
          Uri uri = request.getUrl();
          String urlString = uri.toString();
          for (String ignorePrefix: IGNORE_URL_PREFIXES) {
            // Returning null makes the WebView fetch the URL itself, skipping the bridge and the
            // Origin rewrite.
            if (urlString.startsWith(ignorePrefix)) {
              // Let the WebView load these itself
              return null;
            }
          }

          // Exact host only, unlike isHostInDomain; for example, "?ajaxj=1" or "?x=1&ajaxj" on the
          // panel host returns null.
          if (CONTROL_PANEL_DOMAIN.equals(uri.getHost())) {
            for (final String param : uri.getQueryParameterNames()) {
              if (param.equals("ajaxj")) {
                return null;
              }
            }
          }
        } catch (Exception e) {

        }

        // Every other request goes through withOrigin first, which changes headers only for
        // forwarded public API calls.
        return super.shouldInterceptRequest(view, ApiHttpPlugin.withOrigin(request, bridge.getLocalUrl()));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        String host = req.getUrl().getHost();
        // isInAppHost returns false for a null host, so such URLs go to the bridge's default
        // handling.
        if (isInAppHost(host)) {
          // Keep in-app hosts inside the WebView
          return false;
        }
        return super.shouldOverrideUrlLoading(view, req);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs on every finished page, so the button tracks whichever host is shown.
        updateBackButtonVisibility(url);

        // Добавляем URL в историю
        if (url != null) {
          // Each URL is kept once, at the place of its latest visit, so the list is ordered by
          // the last time a URL was seen.
          urlHistory.remove(url);
          urlHistory.add(url);
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // Register the network callback again if it isn't registered
    if (!isNetworkCallbackRegistered && connectivityManager != null && networkCallback != null) {
      // Retries registration when the attempt in onCreate failed.
      try {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        isNetworkCallbackRegistered = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (connectivityManager != null && networkCallback != null) {
      // Unregisters only when the flag shows an active registration, so the call cannot fail as
      // unregistered.
      if (isNetworkCallbackRegistered) {
        try {
          connectivityManager.unregisterNetworkCallback(networkCallback); // Unregister network listener
          isNetworkCallbackRegistered = false;
        } catch (Exception e) {

        }
      }
    }
  }

  /**
   * Builds a rounded pill with an icon and text, pinned to the bottom center of the content view
   * above the WebView.
   */
  private void addBackButton() {
    ViewGroup rootView = findViewById(android.R.id.content);
    backButton = new LinearLayout(this);
    backButton.setOrientation(LinearLayout.HORIZONTAL);
    backButton.setGravity(android.view.Gravity.CENTER_VERTICAL);
    backButton.setClickable(true);
    backButton.setFocusable(true);
    // With a 40 dp height, a 25 dp radius exceeds half the height (20 dp), so both ends are fully
    // round.
    int cornerRadius = dpToPx(25);

    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.parseColor("#EBF3FF"));
    shape.setCornerRadius(cornerRadius);
    backButton.setBackground(shape);
    backButton.setPadding(dpToPx(10), dpToPx(6), dpToPx(20), dpToPx(6));

    // Иконка
    ImageView iconView = new ImageView(this);
    iconView.setImageResource(R.drawable.ic_arrow_left);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
    );
    iconParams.setMarginEnd(dpToPx(8));
    iconView.setLayoutParams(iconParams);

    // Текст
    TextView textView = new TextView(this);
    textView.setText("ВЕРНУТЬСЯ");
    textView.setTextColor(Color.parseColor("#2196F3")); // Blue color for text
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    textView.setAllCaps(true);
    textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);

    backButton.addView(iconView);
    backButton.addView(textView);

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.WRAP_CONTENT,
    dpToPx(40)
    );
    params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
    // The button sits 60 dp above the bottom edge of the content area.
    params.bottomMargin = dpToPx(60); // Отступ от нижнего края

    rootView.addView(backButton, params);
    // It starts transparent and GONE so the first showBackButton fades it in from zero.
    backButton.setAlpha(0f);
    backButton.setVisibility(View.GONE);

    backButton.setOnClickListener(v -> {
      // Returns to the most recently visited panel URL, or to the panel root if no panel page is
      // in the history.
      String lastControlPanelUrl = findLastControlPanelUrl();
      if (lastControlPanelUrl != null) {
        bridge.getWebView().loadUrl(lastControlPanelUrl);
      } else {
        bridge.getWebView().loadUrl(CONTROL_PANEL_URL);
      }
    });
  }

  /**
   * The host is lowercased, but allowedDomain is not, so callers must pass it in lowercase. For
   * example, "Term.Panel.Example" matches "term.panel.example", while "xterm.panel.example" does
   * not, because a dot must come before the domain.
   */
  private static boolean isHostInDomain(
      final String host,
      final String allowedDomain
  ) {
    if (host == null) {
      return false;
    }
    final String lowercaseHost = host.toLowerCase(Locale.ROOT);
    return lowercaseHost.equals(allowedDomain) || lowercaseHost.endsWith("." + allowedDomain);
  }

  private static boolean isInAppHost(final String host) {
    for (String domain : IN_APP_DOMAINS) {
      if (isHostInDomain(host, domain)) {
        return true;
      }
    }
    return false;
  }

  private String findLastControlPanelUrl() {
    // Scans from the newest end; because the history is ordered by last visit, the first match is
    // the latest panel page.
    for (int i = urlHistory.size() - 1; i >= 0; i--) {
      String url = urlHistory.get(i);
      Uri uri = Uri.parse(url);
      if (isHostInDomain(uri.getHost(), CONTROL_PANEL_DOMAIN)) {
        return url;
      }
    }
    return null;
  }

  /**
   * The button shows only on pages outside the panel domain; a null URL or a parse failure hides
   * it.
   */
  private void updateBackButtonVisibility(String url) {
    if (url == null) {
      hideBackButton();
      return;
    }

    try {
      Uri uri = Uri.parse(url);
      boolean isControlPanel = isHostInDomain(uri.getHost(), CONTROL_PANEL_DOMAIN);
      if (isControlPanel) {
        hideBackButton();
      } else {
        showBackButton();
      }
    } catch (Exception e) {
      hideBackButton();
    }
  }

  private void showBackButton() {
    if (backButton == null) {
      return;
    }
    // The view is made visible before the fade-in so the animation can be seen.
    backButton.setVisibility(View.VISIBLE);
    backButton.animate()
            .alpha(1f)
            .setDuration(300)
            .start();
  }

  private void hideBackButton() {
    if (backButton == null) {
      return;
    }
    // The view is set to GONE only after the 300 ms fade ends, so it stops taking touches once it
    // is invisible.
    backButton.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction(() -> backButton.setVisibility(View.GONE))
            .start();
  }

  /**
   * The cast truncates the result; for example, 25 dp at density 2.75 gives 68.75, which becomes
   * 68 px.
   */
  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        getResources().getDisplayMetrics()
    );
  }
}
