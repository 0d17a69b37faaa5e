package com.solralix.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.Map;

/** What Android and the page's JavaScript do for the app, in the tests. */
public class Host {
  /**
   * This never resets, so every call in the JVM gets a fresh id, and only its own reply can match.
   */
  private static int callbackId;

  /**
   * Calls a plugin method as Capacitor's JavaScript does, through the bridge's androidBridge
   * interface, and returns the reply that the bridge then evaluates in the WebView.
   */
  public static JSObject call(MainActivity activity, String pluginId, String method, JSObject options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", method).put("options", options).toString());
    // Up to 200 polls 50 ms apart, about 10 seconds. Idling the main looper runs work that was
    // posted to it, and the sleep lets replies from other threads arrive.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // The quoted callbackId must match, so a reply to an earlier call is never taken for this
      // one. Only the last evaluated script is looked at.
      if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
        // Takes the text between the first '(' and the last character. The script must be a single
        // call whose only argument is the JSON reply.
        return new JSObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No reply to " + pluginId + "." + method);
  }

  /** A request as the WebView hands it to its client. */
  public static WebResourceRequest request(String url, Map<String, String> headers) {
    // Always a GET for the main frame, with no redirect or gesture. Only the URL and headers vary.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }
}
