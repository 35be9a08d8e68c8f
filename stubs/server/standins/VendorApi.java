// Stand-in for the beacon SDK's REST API (api.vendor.example and stage.api.vendor.example), a
// server that can't be had here. It answers the requests the SDK sends from its own data (a JSON
// document: apps with their tokens and beacon regions, accounts, sites, beacons, teams, lookup
// lists), filtering and paging as asked, and keeps what is posted to it. Every request must carry
// "Authorization: ValteNor <Base64>" of a known app token, or of "token:userName:password" of a
// known account; anything else is refused with 401.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class VendorApi implements HttpHandler {
  private static final int DEFAULT_PER_PAGE = 50;
  /** The lookup lists the SDK loads after a log-in: path, then the key of the answer. */
  private static final Map<String, String> LOOKUPS = Map.of("platformtypes", "platformTypes",
      "beaconloudnesses", "beaconLoudnesses", "targetspeeds", "targetSpeeds",
      "siteaccesstypes", "siteAccessTypes", "beaconmodes", "beaconModes");
  /** A team's lists kept with the team: path segment, then the key of the answer. */
  private static final Map<String, String> TEAM_LISTS = Map.of("apps", "apps",
      "teammates", "teammates", "beaconregions", "beaconRegions", "categories", "categories",
      "invites", "teamInvites");

  private final JsonObject data;
  public final List<String> requests = new CopyOnWriteArrayList<>();
  public final List<JsonObject> beaconVisits = new CopyOnWriteArrayList<>();
  public final List<JsonObject> markers = new CopyOnWriteArrayList<>();

  public VendorApi(String json) {
    data = JsonParser.parseString(json).getAsJsonObject();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
    Map<String, String> params = parseQuery(query);
    String[] parts = path.split("/");
    try {
      String[] auth = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
      JsonObject account = auth.length == 3 ? find("accounts", "userName", auth[1]) : null;
      if (account != null && !account.get("password").getAsString().equals(auth[2])) {
        account = null;
      }
      if (find("apps", "token", auth[0]) == null || (auth.length == 3 && account == null)) {
        reply(exchange, 401, error("unauthorized"));
      } else if ("POST".equals(exchange.getRequestMethod())) {
        post(exchange, path);
      } else {
        get(exchange, parts, params, account);
      }
    } catch (IllegalArgumentException e) {
      reply(exchange, 400, error(e.getMessage()));
    }
  }

  private void get(HttpExchange exchange, String[] parts, Map<String, String> params,
      JsonObject account) throws IOException {
    String first = parts[0];
    if (parts.length == 2 && first.equals("sites") && parts[1].equals("nearby")) {
      double lat = number(params, "latitude");
      double lng = number(params, "longitude");
      double distance = number(params, "distance");
      page(exchange, params, "sites", filter("sites", site -> {
        JsonObject address = site.getAsJsonObject("address");
        return address != null && metres(lat, lng, address.get("latitude").getAsDouble(),
            address.get("longitude").getAsDouble()) <= distance;
      }));
    } else if (parts.length == 2 && first.equals("sites")) {
      single(exchange, "site", find("sites", "id", parts[1]));
    } else if (parts.length == 3 && first.equals("sites") && parts[2].equals("beacons")) {
      page(exchange, params, "beacons", filter("beacons", b -> is(b, "siteID", parts[1])));
    } else if (parts.length == 3 && first.equals("sites") && parts[2].equals("categories")) {
      page(exchange, params, "categories", categoriesOf(filter("beacons", b -> is(b, "siteID", parts[1]))));
    } else if (parts.length == 2 && first.equals("beacons") && parts[1].equals("nearby")) {
      page(exchange, params, "beacons", filter("beacons", b ->
          (!params.containsKey("proximityUUID") || params.get("proximityUUID").equalsIgnoreCase(b.get("proximityUUID").getAsString()))
          && (!params.containsKey("major") || params.get("major").equals(b.get("major").getAsString()))
          && (!params.containsKey("minor") || params.get("minor").equals(b.get("minor").getAsString()))));
    } else if (parts.length == 3 && first.equals("beacons") && parts[2].equals("nearby")) {
      JsonObject beacon = find("beacons", "bluetoothAddress", parts[1]);
      if (beacon == null) {
        reply(exchange, 404, error("no beacon with that address"));
      } else {
        page(exchange, params, "beacons", filter("beacons", b -> is(b, "siteID", beacon.get("siteID").getAsString())));
      }
    } else if (parts.length == 2 && first.equals("beacons")) {
      single(exchange, "beacon", find("beacons", "id", parts[1]));
    } else if (parts.length == 3 && first.equals("apps") && parts[2].equals("beaconRegions")) {
      JsonObject app = find("apps", "token", parts[1]);
      if (app == null) {
        reply(exchange, 404, error("no app with that token"));
      } else {
        page(exchange, params, "beaconRegions", list(app, "beaconRegions"));
      }
    } else if (account == null) {
      // Everything below belongs to a signed-in account.
      reply(exchange, 401, error("credentials needed"));
    } else if (parts.length == 2 && first.equals("account") && parts[1].equals("verifycredentials")) {
      single(exchange, "user", account.getAsJsonObject("user"));
    } else if (parts.length == 1 && LOOKUPS.containsKey(first)) {
      JsonObject answer = new JsonObject();
      answer.add(LOOKUPS.get(first), array(list(data, LOOKUPS.get(first))));
      reply(exchange, 200, answer);
    } else if (parts.length == 1 && first.equals("teams")) {
      page(exchange, params, "teams", filter("teams", team -> teamIDs(account).contains(team.get("teamID").getAsString())));
    } else if (parts.length == 3 && first.equals("teams")) {
      JsonObject team = find("teams", "teamID", parts[1]);
      if (team == null || !teamIDs(account).contains(parts[1])) {
        reply(exchange, 404, error("no such team"));
      } else if (parts[2].equals("sites") || parts[2].equals("beacons")) {
        page(exchange, params, parts[2], filter(parts[2], item -> is(item, "teamID", parts[1])));
      } else if (TEAM_LISTS.containsKey(parts[2])) {
        JsonObject lists = data.has("teamLists") ? data.getAsJsonObject("teamLists").getAsJsonObject(parts[1]) : null;
        String key = TEAM_LISTS.get(parts[2]);
        page(exchange, params, key, lists == null ? new ArrayList<>() : list(lists, key));
      } else {
        reply(exchange, 404, error("not found"));
      }
    } else {
      reply(exchange, 404, error("not found"));
    }
  }

  private void post(HttpExchange exchange, String path) throws IOException {
    JsonObject body;
    try (InputStream in = exchange.getRequestBody()) {
      body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("the body is not a JSON object");
    }
    List<JsonObject> kept;
    String key;
    if (path.equals("beaconvisits")) {
      kept = beaconVisits;
      key = "beaconVisits";
    } else if (path.equals("markers")) {
      kept = markers;
      key = "marker";
    } else {
      reply(exchange, 404, error("not found"));
      return;
    }
    if (!body.has(key) || !body.get(key).isJsonArray()) {
      throw new IllegalArgumentException("the body has no " + key + " list");
    }
    body.getAsJsonArray(key).forEach(item -> kept.add(item.getAsJsonObject()));
    reply(exchange, 201, new JsonObject());
  }

  /** Answers one page of the items, as the request's page and perPage ask. */
  private void page(HttpExchange exchange, Map<String, String> params, String key,
      List<JsonObject> items) throws IOException {
    int page = (int) Math.max(1, params.containsKey("page") ? number(params, "page") : 1);
    int perPage = (int) (params.containsKey("perPage") ? number(params, "perPage") : 0);
    if (perPage <= 0) {
      perPage = DEFAULT_PER_PAGE;
    }
    int pageCount = Math.max(1, (items.size() + perPage - 1) / perPage);
    int from = Math.min(items.size(), (page - 1) * perPage);
    JsonObject pagination = new JsonObject();
    pagination.addProperty("page", page);
    pagination.addProperty("pageCount", pageCount);
    pagination.addProperty("perPage", perPage);
    JsonObject answer = new JsonObject();
    answer.add("pagination", pagination);
    answer.add(key, array(items.subList(from, Math.min(items.size(), from + perPage))));
    reply(exchange, 200, answer);
  }

  private void single(HttpExchange exchange, String key, JsonObject item) throws IOException {
    if (item == null) {
      reply(exchange, 404, error("not found"));
      return;
    }
    JsonObject answer = new JsonObject();
    answer.add(key, item);
    reply(exchange, 200, answer);
  }

  private List<JsonObject> categoriesOf(List<JsonObject> beacons) {
    Map<String, JsonObject> categories = new LinkedHashMap<>();
    for (JsonObject beacon : beacons) {
      for (JsonObject category : list(beacon, "categories")) {
        categories.put(category.toString(), category);
      }
    }
    return new ArrayList<>(categories.values());
  }

  private JsonObject find(String listName, String field, String value) {
    List<JsonObject> found = filter(listName, item -> is(item, field, value));
    return found.isEmpty() ? null : found.get(0);
  }

  private List<JsonObject> filter(String listName, Predicate<JsonObject> predicate) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject item : list(data, listName)) {
      if (predicate.test(item)) {
        found.add(item);
      }
    }
    return found;
  }

  private static boolean is(JsonObject item, String field, String value) {
    return item.has(field) && !item.get(field).isJsonNull() && item.get(field).getAsString().equals(value);
  }

  private static List<JsonObject> list(JsonObject owner, String key) {
    List<JsonObject> items = new ArrayList<>();
    if (owner.has(key)) {
      for (JsonElement element : owner.getAsJsonArray(key)) {
        items.add(element.getAsJsonObject());
      }
    }
    return items;
  }

  private static List<String> teamIDs(JsonObject account) {
    List<String> ids = new ArrayList<>();
    if (account.has("teamIDs")) {
      account.getAsJsonArray("teamIDs").forEach(id -> ids.add(id.getAsString()));
    }
    return ids;
  }

  private static JsonArray array(List<JsonObject> items) {
    JsonArray array = new JsonArray();
    items.forEach(array::add);
    return array;
  }

  private static String[] credentials(String header) {
    if (header == null || !header.startsWith("ValteNor ")) {
      return new String[] {""};
    }
    try {
      return new String(Base64.getDecoder().decode(header.substring(9)), StandardCharsets.UTF_8).split(":", 3);
    } catch (IllegalArgumentException e) {
      return new String[] {""};
    }
  }

  private static double number(Map<String, String> params, String name) {
    try {
      return Double.parseDouble(params.get(name));
    } catch (NullPointerException | NumberFormatException e) {
      throw new IllegalArgumentException(name + " must be a number");
    }
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }

  /** Great-circle distance in metres. */
  private static double metres(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  private static JsonObject error(String message) {
    JsonObject error = new JsonObject();
    error.addProperty("error", message);
    return error;
  }

  private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
