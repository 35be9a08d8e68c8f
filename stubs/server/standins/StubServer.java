// Stand-in host for the servers that can't be had here: one HTTPS server on this machine's port 443
// (stubs/hosts maps the servers' names to it) with the certificate for those names in
// stubs/stubs.p12 (the trust store the JVM is given). Each server stand-in is added for its host
// names; a request goes to the stand-in its Host header names, others get 404.
package standins;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
  private static HttpsServer server;
  private static final Map<String, HttpHandler> sites = new ConcurrentHashMap<>();

  /** Serves the handler for these host names, starting the server on first use. */
  public static synchronized void serve(HttpHandler handler, String... hosts) throws Exception {
    if (server == null) {
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
        keys.load(in, password);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keyManagers.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(hosts[0]), 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.createContext("/", exchange -> {
        String host = exchange.getRequestHeaders().getFirst("Host");
        HttpHandler site = host == null ? null
            : sites.get(host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT));
        if (site == null) {
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
        } else {
          site.handle(exchange);
        }
      });
      server.start();
    }
    for (String host : hosts) {
      sites.put(host, handler);
    }
  }
}
