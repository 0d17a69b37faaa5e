package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the panel's servers (cp.panel.example, api.panel.example, api-cp.panel.example):
 * HTTPS on 127.0.0.1:443, with the certificate that the build makes for those names. It answers
 * every request with what it received: the method, the path and query, and each Origin header,
 * as HTML when the request accepts text/html, else as JSON.
 */
public class PanelServer {
  private static final char[] PASSWORD = "panelpass".toCharArray();

  /** Each request seen, as "METHOD path?query". */
  public static final List<String> requests = new CopyOnWriteArrayList<>();

  private static HttpsServer server;

  public static synchronized void start() throws Exception {
    requests.clear();
    if (server != null) {
      return;
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/panel.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", PanelServer::answer);
    server.start();
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
    requests.add(request);
    List<String> origins = exchange.getRequestHeaders().getOrDefault("Origin", List.of());
    String accept = exchange.getRequestHeaders().getFirst("Accept");
    boolean html = accept != null && accept.contains("text/html");
    String body = html
        ? "<html><head></head><body><p>" + request + "</p><p>Origin: " + String.join(", ", origins) + "</p></body></html>"
        : "{\"request\":\"" + request.replace("\"", "\\\"") + "\",\"origins\":[" + (origins.isEmpty() ? "" : "\"" + String.join("\",\"", origins) + "\"") + "]}";
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
