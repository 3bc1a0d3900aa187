/*
 * Stand-in for the app's REST backend: the firebaseAPIUrl (/api) and firebaseAPIUrlV3 (/api/v3)
 * endpoints that APIController posts to through RestHelper. A small HTTP server on localhost that
 * does each endpoint's work on the app's in-process Firebase database and sends the pushes the app
 * expects to the device tokens stored under devices/ for the target user.
 *
 * Body: a JSON object of the posted params (String, number). Answer: {code, content, description}.
 */
package stubs.backend;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    private static final String TAG = "BackendServer";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Where pushes are delivered; the latest context handed to start wins. */
    private static volatile Context context;

    private static HttpServer server;

    /**
     * Starts the server once; later calls only take the new context. Requests are handled one at a
     * time on a daemon thread, and the server is started from a daemon thread so that its own
     * dispatcher thread is a daemon too and never keeps the process alive.
     */
    public static synchronized void start(Context appContext, final int port) {
        context = appContext;
        if (server != null) {
            return;
        }
        final IOException[] failure = {null};
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    server.createContext("/api/", new Api());
                    server.setExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, TAG);
                            t.setDaemon(true);
                            return t;
                        }
                    }));
                    server.start();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            server = null;
            throw new IllegalStateException("Backend stand-in cannot listen on port " + port, failure[0]);
        }
    }

    private static class Api implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject answer;
            try {
                JSONObject params = new JSONObject(readBody(exchange.getRequestBody()));
                answer = dispatch(exchange.getRequestURI().getPath(), params);
            } catch (Exception e) {
                Log.e(TAG, "Request failed: " + exchange.getRequestURI(), e);
                answer = error(String.valueOf(e.getMessage()));
            }
            byte[] bytes = answer.toString().getBytes(UTF8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), UTF8).trim();
        return body.isEmpty() ? "{}" : body;
    }

    private static JSONObject dispatch(String path, JSONObject p) throws JSONException {
        switch (path) {
            case "/api/zeep/create":
                return createRequest(p, "requests", "transactionFrom", "transactionTo", "zeep_request");
            case "/api/v3/remittance/create":
                return createRequest(p, "requestsRemittance", "remittanceFrom", "remittanceTo", "remittance_request");
            case "/api/zeep/accept":
                return accept(p.optString("requestId"), "requests", "chats", "zeep_accepted");
            case "/api/v3/remittance/accept":
                return accept(p.optString("requestRemittanceId"), "requestsRemittance", "chatsRemittance", "remittance_accepted");
            case "/api/chat/send_message":
                return sendMessage(p, p.optString("requestId"), "requests", "chats", "messages", "chat_message");
            case "/api/v3/chat_remittance/send_message_remittance":
                return sendMessage(p, p.optString("requestRemittanceId"), "requestsRemittance", "chatsRemittance",
                        "messagesRemittance", "chat_remittance_message");
            case "/api/zeep/nearby":
                return nearby(p);
            case "/api/v3/remittance/remittances":
                return remittances(p);
            case "/api/zeep/distance":
                return distance(p);
            case "/api/zeep/qualify":
                return qualify(p);
            case "/api/users/confirm":
                return confirm(p);
            default:
                return error("Unknown endpoint " + path);
        }
    }

    /******************* Endpoints *******************/

    /** zeep/create and remittance/create: a request in status SE, pushed to userTo. */
    private static JSONObject createRequest(JSONObject p, String table, String fromKey, String toKey, String pushKey)
            throws JSONException {
        String userFrom = p.optString("userFrom");
        String userTo = p.optString("userTo");
        if (userFrom.isEmpty() || userTo.isEmpty() || p.optString(fromKey).isEmpty() || p.optString(toKey).isEmpty()) {
            return error("Missing parameters");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> request = new HashMap<>();
        request.put("userFrom", userFrom);
        request.put("userTo", userTo);
        request.put(fromKey, p.getString(fromKey));
        request.put(toKey, p.getString(toKey));
        request.put("status", statusKey("SE"));
        request.put("createdAt", now);
        request.put("updatedAt", now);
        if (p.has("startMessage")) {
            request.put("startMessage", p.getString("startMessage"));
        }
        DatabaseReference node = root().child(table).push();
        node.setValue(request);

        Map<String, String> data = new HashMap<>();
        data.put("user", userName(userFrom));
        push(userTo, pushKey, data);
        return ok(node.getKey());
    }

    /**
     * zeep/accept and remittance/accept: the request goes to AC with the id of the open chat
     * between its two users, created when there is none. The requester gets the push.
     */
    private static JSONObject accept(String requestId, String requestTable, String chatTable, String pushKey) {
        Map<String, Object> request = requestId.isEmpty() ? null : readMap(requestTable + "/" + requestId);
        if (request == null) {
            return error("No existing request");
        }
        String userFrom = (String) request.get("userFrom");
        String userTo = (String) request.get("userTo");
        long now = System.currentTimeMillis();

        String chatId = null;
        String cancelled = statusKey("CA");
        Map<String, Object> chats = readMap(chatTable);
        if (chats != null) {
            for (Map.Entry<String, Object> entry : chats.entrySet()) {
                Map<?, ?> chat = (Map<?, ?>) entry.getValue();
                boolean sameUsers = (userFrom.equals(chat.get("userOne")) && userTo.equals(chat.get("userTwo")))
                        || (userTo.equals(chat.get("userOne")) && userFrom.equals(chat.get("userTwo")));
                if (sameUsers && !cancelled.equals(chat.get("status"))) {
                    chatId = entry.getKey();
                    break;
                }
            }
        }
        if (chatId == null) {
            Map<String, Object> chat = new HashMap<>();
            chat.put("userOne", userFrom);
            chat.put("userTwo", userTo);
            chat.put("status", statusKey("AC"));
            chat.put("createdAt", now);
            chat.put("updatedAt", now);
            DatabaseReference node = root().child(chatTable).push();
            node.setValue(chat);
            chatId = node.getKey();
        }

        Map<String, Object> accepted = new HashMap<>(request);
        accepted.put("status", statusKey("AC"));
        accepted.put("chatId", chatId);
        accepted.put("updatedAt", now);
        root().child(requestTable).child(requestId).setValue(accepted);

        Map<String, String> data = new HashMap<>();
        data.put("user", userName(userTo));
        data.put("requestId", requestId);
        push(userFrom, pushKey, data);
        return ok(chatId);
    }

    /**
     * chat/send_message and its remittance form: the message is stored under the request's chat
     * at messages/{chatId}/{key} (or messagesRemittance), the chat takes it as lastMessage, and the
     * other user gets the push.
     */
    private static JSONObject sendMessage(JSONObject p, String requestId, String requestTable, String chatTable,
                                          String messageTable, String pushKey) {
        Map<String, Object> request = requestId.isEmpty() ? null : readMap(requestTable + "/" + requestId);
        String chatId = request == null ? null : (String) request.get("chatId");
        String userFrom = p.optString("userFrom");
        String userTo = p.optString("userTo");
        String text = p.optString("message");
        Map<String, Object> chat = chatId == null ? null : readMap(chatTable + "/" + chatId);
        if (chat == null || userFrom.isEmpty() || userTo.isEmpty()) {
            return error("No existing chat");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> message = new HashMap<>();
        message.put("userId", userFrom);
        message.put("message", text);
        message.put("createdAt", now);
        message.put("requestId", requestId);
        DatabaseReference node = root().child(messageTable).child(chatId).push();
        node.setValue(message);

        Map<String, Object> updated = new HashMap<>(chat);
        updated.put("lastMessage", text);
        updated.put("updatedAt", now);
        root().child(chatTable).child(chatId).setValue(updated);

        Map<String, String> data = new HashMap<>();
        data.put("user", userName(userFrom));
        putUserPic(data, userFrom);
        data.put("message", text);
        data.put("chatId", chatId);
        data.put("requestId", requestId);
        push(userTo, pushKey, data);
        return ok(node.getKey());
    }

    /**
     * zeep/nearby: the other users' pending deals keyed by id, each with its distance in metres from
     * latitude/longitude. A range, in km as the app shows distances, keeps only deals within it.
     */
    private static JSONObject nearby(JSONObject p) throws JSONException {
        String userId = p.optString("userId");
        double latitude = p.getDouble("latitude");
        double longitude = p.getDouble("longitude");
        double range = -1;
        try {
            range = Double.parseDouble(p.optString("range").trim()) * 1000;
        } catch (NumberFormatException e) {
            // No range (or an empty one, remote config's default): no limit.
        }
        JSONObject content = new JSONObject();
        Map<String, Object> transactions = readMap("transactions");
        String pending = statusKey("PE");
        if (transactions != null) {
            for (Map.Entry<String, Object> entry : transactions.entrySet()) {
                Map<?, ?> tx = (Map<?, ?>) entry.getValue();
                if (!pending.equals(tx.get("status")) || userId.equals(tx.get("createdBy"))) {
                    continue;
                }
                double distance = distance(tx.get("geopoint"), latitude, longitude);
                if (range >= 0 && (distance < 0 || distance > range)) {
                    continue;
                }
                content.put(entry.getKey(), withDistance(tx, distance));
            }
        }
        return ok(content);
    }

    /**
     * remittance/remittances: the other users' pending remittances keyed by id, with the distance
     * from the asking user's stored geopoint when both have one. userId comes wrapped in quotes.
     */
    private static JSONObject remittances(JSONObject p) throws JSONException {
        String userId = p.optString("userId").replace("\"", "");
        Object geopoint = read("users/" + userId + "/geopoint");
        JSONObject content = new JSONObject();
        Map<String, Object> remittances = readMap("remittances");
        String pending = statusKey("PE");
        if (remittances != null) {
            for (Map.Entry<String, Object> entry : remittances.entrySet()) {
                Map<?, ?> rem = (Map<?, ?>) entry.getValue();
                if (!pending.equals(rem.get("status")) || userId.equals(rem.get("createdBy"))) {
                    continue;
                }
                double distance = -1;
                if (geopoint instanceof Map) {
                    Map<?, ?> geo = (Map<?, ?>) geopoint;
                    distance = distance(rem.get("geopoint"), number(geo.get("latitude")), number(geo.get("longitude")));
                }
                content.put(entry.getKey(), withDistance(rem, distance));
            }
        }
        return ok(content);
    }

    /** zeep/distance: metres from latitude/longitude to a deal's or a remittance's geopoint. */
    private static JSONObject distance(JSONObject p) throws JSONException {
        String id = p.optString("transactionId");
        Map<String, Object> item = id.isEmpty() ? null : readMap("transactions/" + id);
        if (item == null && !id.isEmpty()) {
            item = readMap("remittances/" + id);
        }
        if (item == null) {
            return error("No existing transaction");
        }
        double distance = distance(item.get("geopoint"), p.getDouble("latitude"), p.getDouble("longitude"));
        if (distance < 0) {
            return error("No location");
        }
        return ok(String.valueOf(distance));
    }

    /**
     * zeep/qualify: one rating per request. The rater's score and comment go to the other side's
     * fields (userToScore when userFrom rates) as Strings, with the rater's date. The first rating
     * leaves the other side pending, which makes the app offer QualifyActivity; the other user gets
     * the push either way.
     */
    private static JSONObject qualify(JSONObject p) {
        String requestId = p.optString("requestId");
        String rater = p.optString("userId");
        Map<String, Object> request = requestId.isEmpty() ? null : readMap("requests/" + requestId);
        if (request == null && !requestId.isEmpty()) {
            request = readMap("requestsRemittance/" + requestId);
        }
        if (request == null) {
            return error("No existing request");
        }
        String userFrom = (String) request.get("userFrom");
        String userTo = (String) request.get("userTo");
        boolean raterIsFrom = rater.equals(userFrom);
        if (!raterIsFrom && !rater.equals(userTo)) {
            return error("The user is not part of the request");
        }

        String ratingId = null;
        Map<String, Object> rating = new HashMap<>();
        Map<String, Object> ratings = readMap("ratings");
        if (ratings != null) {
            for (Map.Entry<String, Object> entry : ratings.entrySet()) {
                Map<?, ?> existing = (Map<?, ?>) entry.getValue();
                if (requestId.equals(existing.get("requestId"))) {
                    ratingId = entry.getKey();
                    for (Map.Entry<?, ?> field : existing.entrySet()) {
                        rating.put((String) field.getKey(), field.getValue());
                    }
                    break;
                }
            }
        }
        rating.put("requestId", requestId);
        rating.put("userFrom", userFrom);
        rating.put("userTo", userTo);
        String side = raterIsFrom ? "userTo" : "userFrom";
        rating.put(side + "Score", String.valueOf(p.opt("score")));
        rating.put(side + "Comment", p.optString("comment"));
        rating.put(raterIsFrom ? "dateUserFrom" : "dateUserTo", System.currentTimeMillis());
        DatabaseReference node = ratingId == null ? root().child("ratings").push() : root().child("ratings").child(ratingId);
        node.setValue(rating);
        ratingId = node.getKey();

        Map<String, String> data = new HashMap<>();
        data.put("user", userName(rater));
        putUserPic(data, rater);
        data.put("requestId", requestId);
        data.put("ratingId", ratingId);
        push(raterIsFrom ? userTo : userFrom, "zeep_rating", data);
        return ok(ratingId);
    }

    /**
     * users/confirm: the verification e-mail is only logged here. emailVerified changes when the
     * user follows the mail's link, which nothing in the app does.
     */
    private static JSONObject confirm(JSONObject p) {
        String userId = p.optString("userId");
        Object email = userId.isEmpty() ? null : read("users/" + userId + "/email");
        if (!(email instanceof String)) {
            return error("No existing email");
        }
        Log.i(TAG, "Verification e-mail (" + p.optString("lang") + ") sent to " + email);
        JSONObject answer = ok("");
        try {
            answer.put("description", "Verification e-mail sent to " + email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    /******************* Pushes *******************/

    /**
     * Delivers one push per device token of the user under devices/: the app's messaging service
     * is started with the data as String extras.
     */
    private static void push(String userId, String key, Map<String, String> data) {
        final Context target = context;
        Map<String, Object> devices = readMap("devices");
        if (target == null || devices == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : devices.entrySet()) {
            Map<?, ?> device = (Map<?, ?>) entry.getValue();
            if (!userId.equals(device.get("userId"))) {
                continue;
            }
            final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
            intent.setPackage(target.getPackageName());
            intent.putExtra("key", key);
            for (Map.Entry<String, String> field : data.entrySet()) {
                intent.putExtra(field.getKey(), field.getValue());
            }
            Log.d(TAG, "Push " + key + " to " + userId + " (" + entry.getKey() + ")");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.startService(intent);
                }
            });
        }
    }

    private static String userName(String userId) {
        Object name = read("users/" + userId + "/name");
        return name == null ? "" : name.toString();
    }

    /** The user's picture as User.getImageUrl gives it: the custom one, else the default one. */
    private static void putUserPic(Map<String, String> data, String userId) {
        Map<String, Object> user = readMap("users/" + userId);
        if (user == null) {
            return;
        }
        Object custom = user.get("customImageUrl");
        Object pic = custom != null && !custom.equals("") ? custom : user.get("imageUrl");
        if (pic != null) {
            data.put("userPic", pic.toString());
        }
    }

    /******************* Helpers *******************/

    /** Haversine distance in metres from a stored geopoint, or -1 without one. */
    private static double distance(Object geopoint, double latitude, double longitude) {
        if (!(geopoint instanceof Map)) {
            return -1;
        }
        Map<?, ?> geo = (Map<?, ?>) geopoint;
        if (!(geo.get("latitude") instanceof Number) || !(geo.get("longitude") instanceof Number)) {
            return -1;
        }
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(number(geo.get("latitude")));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(number(geo.get("longitude")) - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static JSONObject withDistance(Map<?, ?> node, double distance) throws JSONException {
        JSONObject item = new JSONObject(node);
        if (distance >= 0) {
            item.put("distance", distance);
        }
        return item;
    }

    /** The key of the status with this short name in the database's status catalog. */
    private static String statusKey(String shortName) {
        Map<String, Object> statuses = readMap("status");
        if (statuses != null) {
            for (Map.Entry<String, Object> entry : statuses.entrySet()) {
                if (entry.getValue() instanceof Map
                        && shortName.equals(((Map<?, ?>) entry.getValue()).get("shortName"))) {
                    return entry.getKey();
                }
            }
        }
        throw new IllegalStateException("No status " + shortName);
    }

    private static JSONObject ok(Object content) {
        return answer("OK", content, "");
    }

    private static JSONObject error(String description) {
        return answer("ERROR", "", description);
    }

    private static JSONObject answer(String code, Object content, String description) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", code);
            answer.put("content", content);
            answer.put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    /******************* Database *******************/

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(String path) {
        Object value = read(path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The current value at a path (Map, String, Long, Double, Boolean), or null. It is read at once:
     * the database's listener callbacks run on the main looper, which this server thread must not
     * wait for.
     */
    private static Object read(String path) {
        return root().child(path).get().getResult().getValue();
    }
}
