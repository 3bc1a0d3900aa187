/*
 * Stand-in for Authy's phone verification API (api.authy.com, "protected/json/phones/verification").
 * An HTTP server on localhost:8302, the app's "authyUrl" setting, with the two calls AuthyController makes:
 *   POST /protected/json/phones/verification/start  body {via, country_code, phone_number}
 *   GET  /protected/json/phones/verification/check?country_code=&phone_number=&verification_code=
 * Starting a verification makes a random 4-digit code for the number, keeps it and logs it (tag "AuthyServer")
 * in place of sending an SMS. The check accepts that code only, once. Answers to accepted calls are JSON objects
 * as Authy gives them; refused calls answer 400/401 with a plain-text reason (AuthyController takes any JSON
 * object as success).
 */
package stubs.authy;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthyServer {

    public static final int PORT = 8302;
    private static final String TAG = "AuthyServer";
    private static final String BASE = "/protected/json/phones/verification/";

    private static HttpServer server;
    /** Pending codes by "countryCode phoneNumber" (digits only). */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Authy stand-in cannot listen on port " + PORT, e);
        }
        server.createContext(BASE, AuthyServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // No X-Authy-API-Key header is checked here, whereas Authy refuses calls that lack a
            // valid key.
            if (path.equals(BASE + "start") && exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                // The via field, which Authy uses to choose between an SMS and a voice call, is
                // ignored.
                startVerification(exchange, body.optString("country_code"), body.optString("phone_number"));
            } else if (path.equals(BASE + "check") && exchange.getRequestMethod().equals("GET")) {
                checkVerification(exchange, query.get("country_code"), query.get("phone_number"), query.get("verification_code"));
            } else {
                sendText(exchange, 404, "Not found");
            }
        } catch (JSONException e) {
            sendText(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void startVerification(HttpExchange exchange, String countryCode, String phone) throws IOException, JSONException {
        String key = key(countryCode, phone);
        if (key == null) {
            sendText(exchange, 400, "Phone number is invalid");
            return;
        }
        // The code always has four digits, which is Authy's default length; the code_length field
        // that Authy accepts is not read.
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(key, code);
        Log.i(TAG, "Verification code for +" + key + ": " + code);

        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("message", "Text message sent to +" + key + ".");
        answer.put("is_cellphone", true);
        // This is a fixed figure: the kept code never expires here, while Authy's codes lapse
        // after that time.
        answer.put("seconds_to_expire", 599);
        sendJson(exchange, 200, answer);
    }

    private static void checkVerification(HttpExchange exchange, String countryCode, String phone, String code) throws IOException, JSONException {
        String key = key(countryCode, phone);
        String expected = key != null ? codes.get(key) : null;
        if (expected == null) {
            sendText(exchange, 404, "No pending verifications for +" + key);
        } else if (!expected.equals(code)) {
            sendText(exchange, 401, "Verification code is incorrect");
        } else {
            codes.remove(key);
            JSONObject answer = new JSONObject();
            answer.put("success", true);
            answer.put("message", "Verification code is correct.");
            sendJson(exchange, 200, answer);
        }
    }

    /** Digits of the country code and the number joined by a space, or null when one has none. */
    private static String key(String countryCode, String phone) {
        String cc = countryCode == null ? "" : countryCode.replaceAll("\\D", "");
        String number = phone == null ? "" : phone.replaceAll("\\D", "");
        return cc.isEmpty() || number.isEmpty() ? null : cc + " " + number;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
