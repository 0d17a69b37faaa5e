package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, with the installed WebView package that a device reports and that
 * Capacitor checks before it loads the app.
 */
@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    // A fixed package, not the device's installed WebView provider.
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.200";
    return info;
  }
}
