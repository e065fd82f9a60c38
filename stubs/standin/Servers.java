/*
 * Stand-in for three servers that can't be had here, in one small HTTP server on 127.0.0.1: the
 * panel (sportsdb.php), TheSportsDB (KEY/eventsday.php, KEY/lookuptv.php) and the provider's
 * player API (player_api.php, action get_short_epg). Each answers from the data files in
 * stubs/data by the request's own parameters.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    /** The panel's settings, from panel.json: key and enabled. */
    public final JSONObject panel;
    private final JSONObject sportsDb;
    /** The provider's account and short EPG, from provider.json. */
    final JSONObject provider;
    private final HttpServer http;

    Servers(String day) throws Exception {
        panel = new JSONObject(Host.read("panel.json", day));
        sportsDb = new JSONObject(Host.read("sportsdb.json", day));
        provider = new JSONObject(Host.read("provider.json", day));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** The base address of all three servers, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String[] path = exchange.getRequestURI().getPath().split("/");
            String file = path[path.length - 1];
            String key = path.length > 1 ? path[path.length - 2] : "";
            if (file.equals("sportsdb.php")) {
                body = panel.toString();
            } else if (file.equals("eventsday.php") || file.equals("lookuptv.php")) {
                if (!key.equals(panel.optString("key")) && !key.equals("123")) {
                    code = 401;
                    body = "{\"message\": \"invalid key\"}";
                } else if (file.equals("eventsday.php")) {
                    body = rows("events", sportsDb.getJSONArray("events"),
                            "dateEvent", q.get("d"), "strSport", q.get("s"), Integer.MAX_VALUE);
                } else {
                    body = rows("tvevent", sportsDb.getJSONArray("tvevent"),
                            "idEvent", q.get("id"), null, null, Integer.MAX_VALUE);
                }
            } else if (file.equals("player_api.php") && "get_short_epg".equals(q.get("action"))) {
                if (!provider.getString("username").equals(q.get("username"))
                        || !provider.getString("password").equals(q.get("password"))) {
                    code = 401;
                    body = "{\"user_info\": {\"auth\": 0}}";
                } else {
                    String limit = q.get("limit");
                    body = rows("epg_listings", provider.getJSONArray("epg_listings"), "stream_id",
                            q.get("stream_id"), null, null,
                            limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit));
                }
            } else {
                code = 404;
                body = "{}";
            }
        } catch (Exception e) {
            code = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * {"name": [...]} with the rows whose field equals value (and field2 equals value2 when given),
     * at most limit of them; the array is null when none match, as TheSportsDB answers.
     */
    private static String rows(String name, JSONArray all, String field, String value,
                               String field2, String value2, int limit) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < limit; i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.optString(field).equals(value)
                    && (field2 == null || row.optString(field2).equals(value2))) out.put(row);
        }
        return new JSONObject().put(name, out.length() == 0 ? JSONObject.NULL : out).toString();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
