/*
 * Checks how requests reach the panel servers. PanelServer echoes back the method, path, query and
 * every Origin header it received. Native calls go through Host.call into CapacitorHttp. Page
 * requests go through the WebViewClient's shouldInterceptRequest, either as Capacitor's
 * interceptor URL carrying the target in its u parameter or as plain panel pages.
 * ApiHttpPlugin.withOrigin is also called directly. launch starts the server first, which empties
 * its recorded requests, so each test sees only its own traffic.
 */
package com.solralix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/** Requests to the panel's servers, here the PanelServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelRequestsTest {
  /**
   * Capacitor's interceptor prefix; each test appends the real target URL, encoded, as the value
   * of u.
   */
  private static final String INTERCEPTOR = "https://cp.panel.example/_capacitor_http_interceptor_?u=";
  /**
   * The Accept header that makes PanelServer answer with an HTML page instead of JSON.
   */
  private static final Map<String, String> HTML = Map.of("Accept", "text/html");

  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() throws Exception {
    PanelServer.start();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    client = shadowOf(webView).getWebViewClient();
  }

  @Test
  public void nativeRequestToThePublicApiCarriesThePanelOrigin() throws Exception {
    // A caller Origin is sent on purpose: the assertion expects only the panel origin, so the
    // caller's value must be replaced, not kept alongside it.
    JSObject reply = Host.call(activity, "CapacitorHttp", "request", new JSObject()
        .put("url", "https://api.panel.example/v1/domains?page=2").put("method", "GET")
        .put("headers", new JSObject().put("Origin", "https://evil.example")));
    // The outer data is the plugin's result; the inner data is PanelServer's JSON body, already
    // parsed.
    JSObject answer = reply.getJSObject("data").getJSObject("data");
    assertEquals("GET /v1/domains?page=2", answer.getString("request"));
    // Built with JSArray so the expected text is escaped the same way as the parsed array.
    assertEquals(new JSArray(List.of("https://cp.panel.example")).toString(), answer.getJSONArray("origins").toString());
  }

  @Test
  public void nativeRequestElsewhereGetsNoOrigin() throws Exception {
    JSObject reply = Host.call(activity, "CapacitorHttp", "request", new JSObject()
        .put("url", "https://cp.panel.example/status").put("method", "GET"));
    // The empty origins array shows that no Origin header is added for a host other than the API
    // when the caller sends none.
    assertEquals("[]", reply.getJSObject("data").getJSObject("data").getJSONArray("origins").toString());
  }

  @Test
  public void interceptedApiRequestReachesTheApiWithOnlyThePanelOrigin() throws Exception {
    // Encoding keeps the target's slashes and any query of its own inside the single u value.
    String url = INTERCEPTOR + Uri.encode("https://api-cp.panel.example/v1/me");
    WebResourceResponse response = client.shouldInterceptRequest(webView,
        Host.request(url, Map.of("origin", "https://evil.example", "ORIGIN", "https://other.example")));
    JSObject answer = new JSObject(body(response));
    assertEquals("GET /v1/me", answer.getString("request"));
    // JSONArray escapes slashes when printing, hence the backslashes in the expected text.
    assertEquals("[\"https:\\/\\/cp.panel.example\"]", answer.getJSONArray("origins").toString());
  }

  @Test
  public void withOriginLeavesOtherRequestsAsTheyWere() {
    String local = activity.getBridge().getLocalUrl();
    // Each URL misses one condition: it uses http, has a non-default port, has a host with an
    // extra suffix, is the interceptor without u, is the interceptor on another host, or calls the
    // API directly without the interceptor.
    for (String url : new String[] {
        INTERCEPTOR + Uri.encode("http://api.panel.example/v1/me"),
        INTERCEPTOR + Uri.encode("https://api.panel.example:8443/v1/me"),
        INTERCEPTOR + Uri.encode("https://api.panel.example.evil/v1/me"),
        "https://cp.panel.example/_capacitor_http_interceptor_",
        "https://term.panel.example/_capacitor_http_interceptor_?u=" + Uri.encode("https://api.panel.example/"),
        "https://api.panel.example/v1/me"}) {
      WebResourceRequest request = Host.request(url, Map.of("Origin", "https://evil.example"));
      // assertSame requires the very same request object back, not an equal copy; the URL is the
      // failure message.
      assertSame(url, request, ApiHttpPlugin.withOrigin(request, local));
    }
  }

  @Test
  public void ignoredAndAjaxjPanelRequestsAreLeftToTheWebView() {
    // Null leaves the load to the WebView itself. The empty request list below shows neither
    // request reached the server.
    assertNull(client.shouldInterceptRequest(webView, Host.request("https://cp.panel.example/fm/index", HTML)));
    assertNull(client.shouldInterceptRequest(webView, Host.request("https://cp.panel.example/hosting?ajaxj=1", HTML)));
    assertEquals(List.of(), PanelServer.requests);
  }

  @Test
  public void panelPageIsFetchedByCapacitorWithTheBridge() throws Exception {
    // A panel page is fetched natively: the body carries PanelServer's echo of the request plus a
    // script tag, which PanelServer's own HTML lacks.
    WebResourceResponse response = client.shouldInterceptRequest(webView, Host.request("https://cp.panel.example/hosting?tab=1", HTML));
    String page = body(response);
    assertTrue(page, page.contains("GET /hosting?tab=1") && page.contains("<script"));
    // Exactly one request reached the server for the page.
    assertEquals(List.of("GET /hosting?tab=1"), PanelServer.requests);
  }

  private static String body(WebResourceResponse response) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The whole response stream is copied into memory before being read as UTF-8 text.
    response.getData().transferTo(body);
    return body.toString(StandardCharsets.UTF_8);
  }
}
