// Stands in for the padlock vendor's lock-list server (UrlHelper's roots, not reachable from here):
// GET/POST <root>/bluetoothElock/queryBluetoothElock?appkey=..&deviceType=..&format=..&method=..&sdkVersion=..&timestamp=..&sign=..
// checks the appkey and the sign (MD5 of secret + each other parameter's name and value, by name + secret, upper case)
// and answers that appkey's locks from its data file: {"code":1,"message":"success","data":[{"commids","dataTerminalId"}]},
// otherwise {"code":<error>,"message":<why>}. Data file (locks.json): { appkey: { "secret": .., "locks": [ .. ] } }.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class LockServer {
    public static final int ERROR_PARAMS = 1003;
    public static final int ERROR_APPKEY = 1004;
    public static final int ERROR_SIGN = 1005;
    private final HttpServer http;
    private final JsonObject data;

    private LockServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1, an ephemeral port, answering from the data file at dataFile. */
    public static LockServer start(String dataFile) throws IOException {
        return new LockServer(dataFile);
    }

    /** The root to give UrlHelper (system property bloock.rootUrl). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        if (!ex.getRequestURI().getPath().endsWith("/bluetoothElock/queryBluetoothElock")) {
            answer.addProperty("code", 404);
            answer.addProperty("message", "no such api");
        } else {
            answer = lockList(ex.getRequestURI().getRawQuery());
        }
        System.out.println("LockServer " + ex.getRequestURI() + " -> " + answer);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject lockList(String query) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject answer = new JsonObject();
        String sign = params.remove("sign");
        String appkey = params.get("appkey");
        if (sign == null || appkey == null || params.get("timestamp") == null) {
            answer.addProperty("code", ERROR_PARAMS);
            answer.addProperty("message", "missing appkey, timestamp or sign");
        } else if (!data.has(appkey)) {
            answer.addProperty("code", ERROR_APPKEY);
            answer.addProperty("message", "unknown appkey");
        } else {
            JsonObject app = data.getAsJsonObject(appkey);
            String secret = app.get("secret").getAsString();
            StringBuilder text = new StringBuilder(secret);
            params.forEach((name, value) -> text.append(name).append(value));
            text.append(secret);
            if (!md5(text.toString()).equals(sign)) {
                answer.addProperty("code", ERROR_SIGN);
                answer.addProperty("message", "sign error");
            } else {
                answer.addProperty("code", 1);
                answer.addProperty("message", "success");
                answer.add("data", app.getAsJsonArray("locks"));
            }
        }
        return answer;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
