// Stand-in for the event site's backend (api.event.example, api.eventhub.example), a server that
// can't be had here. GET /<job>/register_device.php?device_token=…&uID=…&type=… stores the device
// token for that user of that job; POST /<job>/model_ajax.php takes a form body whose action
// (accept, push, log) says which fields it needs. It keeps every request it received and refuses
// (400) one lacking what it needs.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBackend implements HttpHandler {
  /** The fields each model_ajax.php action needs. */
  private static final Map<String, List<String>> NEEDS = Map.of(
      "accept", List.of("uID", "my_info", "mode"),
      "push", List.of("token", "minor", "proximity", "mode"),
      "log", List.of("token", "minor", "proximity"));

  /** Every request as received: method, host, path, then "?query" or " body". */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** Device tokens by "<job>/<uID>". */
  public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
  /** The form fields of every model_ajax.php post taken, with its "job". */
  public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

  /** A fresh backend, now answering for the event site's hosts. */
  public static EventBackend start() throws Exception {
    EventBackend backend = new EventBackend();
    StubServer.serve(backend, "api.event.example", "api.eventhub.example");
    return backend;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getRawPath().split("/");
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(method + " " + exchange.getRequestHeaders().getFirst("Host")
        + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : " " + body));
    int status = 404;
    if (path.length == 3 && path[2].equals("register_device.php") && method.equals("GET")) {
      Map<String, String> fields = fields(query);
      status = 400;
      if (has(fields, List.of("device_token", "uID", "type"))) {
        deviceTokens.put(path[1] + "/" + fields.get("uID"), fields.get("device_token"));
        status = 200;
      }
    } else if (path.length == 3 && path[2].equals("model_ajax.php") && method.equals("POST")) {
      Map<String, String> fields = fields(body);
      List<String> needs = NEEDS.get(fields.get("action"));
      status = 400;
      if (needs != null && has(fields, needs)) {
        fields.put("job", path[1]);
        posts.add(fields);
        status = 200;
      }
    }
    byte[] answer = (status == 200 ? "OK" : "refused").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  /** A form body or query: its values URL-decoded. */
  private static Map<String, String> fields(String text) {
    Map<String, String> fields = new HashMap<>();
    if (text != null) {
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          fields.put(pair.substring(0, eq),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return fields;
  }

  private static boolean has(Map<String, String> fields, List<String> names) {
    for (String name : names) {
      if (fields.get(name) == null || fields.get(name).isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
