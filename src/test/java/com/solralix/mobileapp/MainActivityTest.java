/*
 * Checks how MainActivity behaves under Robolectric: window insets, the back key, network loss and
 * return, link routing, and the back-to-panel button. Each test builds a fresh activity and takes
 * three things from it: its Capacitor WebView, the WebViewClient installed on that WebView, and
 * the content frame. The tests then drive these directly, by dispatching insets, pressing back,
 * firing network callbacks, calling onPageFinished and clicking the button, and read the results
 * from Robolectric's shadows. Where the activity posts work or delays a change, the test idles the
 * main looper before asserting, so that work has run.
 */
package com.solralix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solralix.capacitor.webauthn.WebAuthnPlugin;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;
  private ViewGroup content;

  @Before
  public void launch() {
    // setup() runs the activity through create, start and resume. The controller is kept so a test
    // can later drive pause, stop and destroy.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // The client comes from the shadow because the tests call its callbacks themselves instead of
    // loading real pages.
    client = shadowOf(webView).getWebViewClient();
    content = activity.findViewById(android.R.id.content);
  }

  @Test
  public void launchRegistersPluginsLoadsPanelAndPadsContentByInsets() {
    assertTrue(activity.getBridge().getPlugin("CapacitorHttp").getInstance() instanceof ApiHttpPlugin);
    assertTrue(activity.getBridge().getPlugin("WebAuthn").getInstance() instanceof WebAuthnPlugin);
    assertEquals("https://cp.panel.example", shadowOf(webView).getLastLoadedUrl());
    assertEquals("Panel App version 1.0", webView.getSettings().getUserAgentString());
    assertEquals(Color.parseColor("#383847"), ((ColorDrawable) content.getBackground()).getColor());

    // Worked example: the expected padding is left 30 (from the cutout), top 24 (from the system
    // bars), right 0, and bottom 300. The bottom is the keyboard's 300, not the bars' 48 and not
    // their sum of 348.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build();
    ViewCompat.dispatchApplyWindowInsets(content, insets);
    assertEquals(List.of(30, 24, 0, 300),
        List.of(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
  }

  @Test
  public void backGoesBackInTheWebViewElseFinishes() {
    // With history to go back through, back must call goBack once and leave the activity running.
    shadowOf(webView).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // The count stays at 1: with no history, back finishes the activity instead of calling goBack
    // again.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void networkReturningReloadsAndDestroyUnregisters() {
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    // Launch must register exactly one network callback; the test takes that callback and calls it
    // by hand.
    assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    // Simulates the network coming back. The idle lets any work the callback posts to the main
    // thread run before the reload count is read.
    shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(connectivity.getActiveNetwork());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    controller.pause().stop().destroy();
    // After destroy, the callback registered at launch must be gone.
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void inAppHostsStayInTheWebViewAndOthersOpenOutside() {
    // A host under the terminal domain, at any depth, stays inside the WebView, as does the panel
    // itself; no outside activity is started.
    assertFalse(client.shouldOverrideUrlLoading(webView, Host.request("https://term.panel.example/", Map.of())));
    assertFalse(client.shouldOverrideUrlLoading(webView, Host.request("https://x.term.panel.example/a", Map.of())));
    assertFalse(client.shouldOverrideUrlLoading(webView, Host.request("https://cp.panel.example/hosting", Map.of())));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The first host only ends with the same letters as the terminal domain, without a dot before
    // them. It must still open outside, so the host check cannot be a plain string suffix test.
    for (String outside : new String[] {"https://evilterm.panel.example/", "https://example.org/page"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, Host.request(outside, Map.of())));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(outside, intent.getDataString());
    }
  }

  @Test
  public void backButtonShowsOutsideThePanelAndLeadsToTheNewestPanelPage() {
    // The back button is the last child added to the content frame. Its second child holds the
    // label.
    View button = content.getChildAt(content.getChildCount() - 1);
    assertEquals("ВЕРНУТЬСЯ", ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString());
    assertEquals(View.GONE, button.getVisibility());

    // Worked example: after pages a, b, a and then an outside page, urlHistory is b, a, outside.
    // Revisiting a removes its older entry and appends it again, so a is the newest panel page.
    for (String url : new String[] {"https://cp.panel.example/a", "https://cp.panel.example/b",
        "https://cp.panel.example/a", "https://example.org/"}) {
      client.onPageFinished(webView, url);
    }
    // 400 ms lets the button's delayed show run to completion, ending at full alpha.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals(1f, button.getAlpha(), 0f);
    assertEquals(List.of("https://cp.panel.example/b", "https://cp.panel.example/a", "https://example.org/"),
        activity.urlHistory);

    // The click loads the newest panel page, a, not the earlier b.
    button.performClick();
    assertEquals("https://cp.panel.example/a", shadowOf(webView).getLastLoadedUrl());
    // The shadow only records loadUrl, so the test reports the finished page itself. Since it is a
    // panel page, the button must hide again.
    client.onPageFinished(webView, "https://cp.panel.example/a");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(View.GONE, button.getVisibility());
  }

  @Test
  public void backButtonLeadsToThePanelRootWhenNoPanelPageWasSeen() {
    // Only an outside page has been seen, so there is no panel page to return to and the click
    // falls back to the panel root.
    client.onPageFinished(webView, "https://example.org/");
    content.getChildAt(content.getChildCount() - 1).performClick();
    assertEquals("https://cp.panel.example", shadowOf(webView).getLastLoadedUrl());
  }
}
