/*
 * Stand-in for the TMS server (云ITMS web API) that the app talks to: a small replacement that answers the
 * endpoints the app calls, in the formats the app parses, from a JSON data file (users' tokens, their open
 * shipments and messages, the fences). Uploads and events are kept and printed. An unknown token is refused.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TmsServer {
    private final HttpServer http;
    private final JSONObject users;
    private final JSONArray fences;
    private final List<String[]> received = new ArrayList<>();

    private TmsServer(JSONObject data) throws IOException, JSONException {
        users = data.getJSONObject("users");
        fences = data.getJSONArray("fences");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (a free port) with the data of the given JSON file. */
    public static TmsServer start(String dataFile) throws IOException, JSONException {
        return new TmsServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The bodies received on the paths that contain pathPart, in order. */
    public synchronized List<String> received(String pathPart) {
        List<String> bodies = new ArrayList<>();
        for (String[] r : received) {
            if (r[0].contains(pathPart)) bodies.add(r[1]);
        }
        return bodies;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject user = users.optJSONObject(query(exchange, "tokenID"));
        synchronized (this) {
            received.add(new String[] {path, body});
        }
        System.out.println("[TMS] " + exchange.getRequestMethod() + " " + path + " " + body);
        int status = 200;
        String answer;
        try {
            if (path.endsWith("/Driver/EnclosureInOutEvent")) {
                status = user == null ? 401 : 200;
                answer = ok().toString();
            } else if (user == null) {
                JSONObject refused = new JSONObject().put("IsPass", false).put("Message", "token invalid");
                answer = path.endsWith("/Driver/GetEnclosureList") ? refused.toString() : quoted(refused);
            } else if (path.endsWith("/MobileGPS/UploadGPS")) {
                answer = quoted(ok().put("Message", "OK"));
            } else if (path.endsWith("/Driver/GetProcessingShipmentList")) {
                answer = quoted(ok().put("MobileShipmentList", user.getJSONArray("shipments")));
            } else if (path.endsWith("/Driver/GetShipment")) {
                answer = quoted(ok().put("Shipment", new JSONObject().put("ShipmentStopList", stops(user, query(exchange, "shipmentGID")))));
            } else if (path.endsWith("/Driver/GetEnclosureList")) {
                answer = ok().put("Data", fences(user, body.isEmpty() ? null : new JSONObject(body).getJSONArray("ENCLOSURE_LIST"))).toString();
            } else if (path.endsWith("/Message/GetPersonMsgList")) {
                answer = quoted(ok().put("personMsgList", user.optJSONArray("messages")));
            } else {
                status = 404;
                answer = "not found";
            }
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("IsPass", true);
    }

    /** The web API answers a JSON text as a JSON string (the client unwraps it). */
    private static String quoted(JSONObject json) {
        return JSONObject.quote(json.toString());
    }

    private static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static JSONArray stops(JSONObject user, String shipmentGid) throws JSONException {
        JSONArray stops = new JSONArray();
        JSONArray shipments = user.getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject s = shipments.getJSONObject(i);
            if (s.getString("SHIPMENT_GID").equals(shipmentGid)) {
                for (int j = 0; j < s.getJSONArray("stops").length(); j++) {
                    stops.put(new JSONObject().put("LOCATION_GID", s.getJSONArray("stops").getString(j)));
                }
            }
        }
        return stops;
    }

    /** The fences of the user's open shipments, or of the (shipment, location) pairs asked for. */
    private JSONArray fences(JSONObject user, JSONArray asked) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < fences.length(); i++) {
            JSONObject fence = fences.getJSONObject(i);
            for (String shipment : fence.getString("SHIPMENT_GID").split(",")) {
                if (asked == null ? stops(user, shipment).length() > 0 : contains(asked, shipment, fence.getString("LOCATION_GID"))) {
                    result.put(fence);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean contains(JSONArray asked, String shipment, String location) throws JSONException {
        for (int i = 0; i < asked.length(); i++) {
            JSONObject a = asked.getJSONObject(i);
            if (a.getString("SHIPMENT_GID").equals(shipment) && a.getString("LOCATION_GID").equals(location)) return true;
        }
        return false;
    }
}
