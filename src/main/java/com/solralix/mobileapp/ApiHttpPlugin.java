/*
 * Takes the JavaScript name CapacitorHttp, so it replaces the built-in native HTTP plugin. It
 * forces the Origin header to the app's local origin on requests to the two public API hosts.
 * There are two entry points: request handles native HTTP calls made directly from JavaScript, and
 * withOrigin is applied by MainActivity's WebView client to requests routed through the local
 * interceptor path. Both use isPublicApi to choose which requests to change and panelOrigin to
 * build the header value.
 */
package com.solralix.mobileapp;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.plugin.CapacitorHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Заменяет CapacitorHttp и добавляет в запросы к публичному API заголовок Origin панели.
 */
@CapacitorPlugin(name = "CapacitorHttp", permissions = {
    @Permission(alias = "HttpWrite", strings = Manifest.permission.WRITE_EXTERNAL_STORAGE),
    @Permission(alias = "HttpRead", strings = Manifest.permission.READ_EXTERNAL_STORAGE)
})
public class ApiHttpPlugin extends CapacitorHttp {

  private static final String ORIGIN_HEADER = "Origin";

  @Override
  @PluginMethod
  public void request(PluginCall call) {
    // A missing url defaults to "", which has no scheme, so isPublicApi is false and the call
    // passes through unchanged.
    String urlString = call.getString("url", "");
    Uri url = Uri.parse(urlString);
    if (isPublicApi(url)) {
      // put replaces a key spelled exactly "Origin".
      JSObject headers = call.getObject("headers", new JSObject());
      headers.put(ORIGIN_HEADER, panelOrigin(getBridge().getLocalUrl()));
      // The headers are written back into the call data so super.request reads the changed
      // headers.
      call.getData().put("headers", headers);
    }
    super.request(call);
  }

  /**
   * Для запросов к публичному API, идущих через перехватчик CapacitorHttp, подменяет заголовок Origin на Origin панели.
   */
  static WebResourceRequest withOrigin(WebResourceRequest originalRequest, String localUrl) {
    Uri originalUrl = originalRequest.getUrl();

    // Работает только для запросов внутреннего сервера
    Uri indexUrl = Uri.parse(localUrl);
    // Only requests to the same scheme and authority as the local URL, on the interceptor path
    // prefix, are rewritten; every other request is returned as is.
    if (!indexUrl.getScheme().equals(originalUrl.getScheme())
        || !indexUrl.getAuthority().equals(originalUrl.getAuthority())
        || originalUrl.getPath() == null
        || !originalUrl.getPath().startsWith("/_capacitor_http_interceptor_")
    ) {
      return originalRequest;
    }

    // Исходный адрес запроса передаётся в параметре "u"
    String forwardedUrl = originalUrl.getQueryParameter("u");
    if (forwardedUrl == null) {
      return originalRequest;
    }

    // The decision is based on the real destination carried in "u", not on the interceptor URL.
    Uri url = Uri.parse(forwardedUrl);
    if (!isPublicApi(url)) {
      return originalRequest;
    }

    Map<String, String> headers = new HashMap<>(originalRequest.getRequestHeaders());
    // Any case variant, such as "origin", is removed first, so exactly one Origin header remains.
    headers.keySet().removeIf(ORIGIN_HEADER::equalsIgnoreCase);
    headers.put(ORIGIN_HEADER, panelOrigin(localUrl));
    // The wrapper delegates everything except headers, so the URL is still the interceptor URL and
    // the bridge forwards it as before.
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return originalRequest.getUrl();
      }

      @Override
      public boolean isForMainFrame() {
        return originalRequest.isForMainFrame();
      }

      @Override
      public boolean isRedirect() {
        return originalRequest.isRedirect();
      }

      @Override
      public boolean hasGesture() {
        return originalRequest.hasGesture();
      }

      @Override
      public String getMethod() {
        return originalRequest.getMethod();
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return headers;
      }
    };
  }

  private static boolean isPublicApi(Uri uri) {
    return "https".equals(uri.getScheme())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && ("api-cp.panel.example".equals(uri.getHost()) || "api.panel.example".equals(uri.getHost()));
  }

  private static String panelOrigin(String localUrlString) {
    Uri localUrl = Uri.parse(localUrlString);
    return localUrl.getScheme() + "://" + localUrl.getEncodedAuthority();
  }

}
