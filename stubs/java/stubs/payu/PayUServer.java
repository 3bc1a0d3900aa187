/*
 * Stand-in for PayU Latam's recurring payments REST API (payments-api/rest/v4.x): a billing service.
 * An HTTP server on localhost:8303, the app's "payuUrl" setting, with the calls PayUController makes:
 *   GET    plans/{planCode}                 the one plan of stubs/data/payu-plan.json
 *   POST   customers                        {fullName, email} -> {id, ...}
 *   POST   subscriptions                    {customer: {id, creditCards: [card]}, plan: {planCode}, ...}
 *   GET    subscriptions/{id}, DELETE subscriptions/{id}
 *   GET    recurringBill?subscriptionId={id} -> {recurringBillList: [...]}
 *   GET    creditCards/{token}              the card with its number masked
 * It answers unpaid: every subscription charges its first period at once, and that payment is declined unless
 * paymentApproval says otherwise. Its default declines; only test code may set it to approve.
 * Errors answer {type, description} with a 4xx status. State lives in memory.
 */
package stubs.payu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayUServer {

    public static final int PORT = 8303;

    /**
     * Decides whether a subscription's first payment goes through, given the card as sent
     * (name, document, number, expMonth, expYear, type, address). It declines by default.
     */
    public static volatile Predicate<JSONObject> paymentApproval = card -> false;

    private static final Pattern PATH = Pattern.compile("^/payments-api/rest/v[^/]*/([^/]+)(?:/([^/]+))?$");

    private static HttpServer server;
    private static JSONObject plan;
    private static final Map<String, JSONObject> customers = new HashMap<>();
    private static final Map<String, JSONObject> subscriptions = new HashMap<>();
    private static final Map<String, JSONObject> creditCards = new HashMap<>();
    private static final Map<String, JSONArray> bills = new HashMap<>();

    public static synchronized void start() {
        if (server != null) return;
        try (InputStream in = PayUServer.class.getResourceAsStream("/payu-plan.json")) {
            plan = new JSONObject(read(in));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("PayU stand-in cannot start", e);
        }
        server.createContext("/payments-api/", PayUServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = exchange.getRequestMethod().equals("POST") ? 201 : 200;
        JSONObject answer;
        try {
            synchronized (PayUServer.class) {
                answer = route(exchange);
            }
        } catch (Failure e) {
            answer = e.answer;
            status = e.status;
        } catch (JSONException e) {
            answer = new Failure(400, "BAD_REQUEST", "Malformed request: " + e.getMessage()).answer;
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * No Authorization header is read here, so every call succeeds without credentials in this
     * stub, unlike PayU, whose REST API requires Basic authentication with the merchant's API
     * login and key.
     */
    private static JSONObject route(HttpExchange exchange) throws IOException, JSONException, Failure {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) throw new Failure(404, "NOT_FOUND", "Unknown resource");
        String resource = m.group(1);
        String id = m.group(2);
        String method = exchange.getRequestMethod();

        if (resource.equals("plans") && id != null && method.equals("GET")) {
            if (!id.equals(plan.getString("planCode"))) throw new Failure(404, "NOT_FOUND", "The plan " + id + " was not found");
            return plan;
        }
        if (resource.equals("customers") && id == null && method.equals("POST")) {
            return createCustomer(new JSONObject(read(exchange.getRequestBody())));
        }
        if (resource.equals("subscriptions") && id == null && method.equals("POST")) {
            return createSubscription(new JSONObject(read(exchange.getRequestBody())));
        }
        if (resource.equals("subscriptions") && id != null && method.equals("GET")) {
            return found(subscriptions.get(id), "subscription " + id);
        }
        if (resource.equals("subscriptions") && id != null && method.equals("DELETE")) {
            JSONObject subscription = subscriptions.remove(id);
            if (subscription == null) throw new Failure(404, "NOT_FOUND", "The subscription " + id + " was not found");
            return new JSONObject().put("description", "The subscription " + id + " was cancelled");
        }
        if (resource.equals("recurringBill") && id == null && method.equals("GET")) {
            String subscriptionId = query(exchange.getRequestURI().getRawQuery(), "subscriptionId");
            JSONArray list = bills.get(subscriptionId);
            return new JSONObject().put("recurringBillList", list != null ? list : new JSONArray());
        }
        if (resource.equals("creditCards") && id != null && method.equals("GET")) {
            return found(creditCards.get(id), "credit card " + id);
        }
        throw new Failure(404, "NOT_FOUND", "Unknown resource");
    }

    private static JSONObject createCustomer(JSONObject body) throws JSONException, Failure {
        if (body.optString("email").isEmpty()) throw new Failure(400, "BAD_REQUEST", "The customer's email is required");
        JSONObject customer = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("fullName", body.optString("fullName"))
                .put("email", body.getString("email"));
        customers.put(customer.getString("id"), customer);
        return customer;
    }

    private static JSONObject createSubscription(JSONObject body) throws JSONException, Failure {
        JSONObject customerRef = body.getJSONObject("customer");
        String customerId = customerRef.optString("id");
        if (!customers.containsKey(customerId)) throw new Failure(404, "NOT_FOUND", "The customer " + customerId + " was not found");
        String planCode = body.getJSONObject("plan").optString("planCode");
        if (!planCode.equals(plan.getString("planCode"))) throw new Failure(404, "NOT_FOUND", "The plan " + planCode + " was not found");

        JSONObject card = customerRef.getJSONArray("creditCards").getJSONObject(0);
        String number = card.optString("number").replaceAll("\\D", "");
        if (number.length() < 12 || card.optString("expMonth").isEmpty() || card.optString("expYear").isEmpty()
                || card.optString("name").isEmpty()) {
            throw new Failure(400, "BAD_REQUEST", "The credit card data is invalid");
        }
        // The card is never sent to a card network: whether the first period is paid depends only
        // on the paymentApproval predicate, which declines by default, while PayU decides by
        // actually charging the card.
        if (!paymentApproval.test(card)) {
            throw new Failure(400, "BAD_REQUEST", "The payment was declined");
        }

        String token = UUID.randomUUID().toString();
        creditCards.put(token, new JSONObject(card.toString())
                .put("token", token)
                .put("customerId", customerId)
                .put("number", number.substring(0, 6) + "******" + number.substring(number.length() - 4)));

        Calendar now = Calendar.getInstance();
        Calendar end = (Calendar) now.clone();
        String interval = plan.getString("interval");
        int count = plan.optInt("intervalCount", 1);
        end.add(interval.equals("YEAR") ? Calendar.YEAR : interval.equals("WEEK") ? Calendar.WEEK_OF_YEAR
                : interval.equals("DAY") ? Calendar.DAY_OF_YEAR : Calendar.MONTH, count);

        String subscriptionId = UUID.randomUUID().toString();
        JSONObject subscription = new JSONObject()
                .put("id", subscriptionId)
                .put("plan", new JSONObject().put("id", plan.getString("id")).put("planCode", planCode))
                .put("customer", new JSONObject().put("id", customerId))
                .put("quantity", body.optInt("quantity", 1))
                .put("installments", body.optInt("installments", 1))
                .put("creditCardToken", token)
                .put("currentPeriodStart", now.getTimeInMillis())
                .put("currentPeriodEnd", end.getTimeInMillis());
        subscriptions.put(subscriptionId, subscription);

        JSONObject planValue = planValue();
        bills.put(subscriptionId, new JSONArray().put(new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("subscriptionId", subscriptionId)
                .put("customerId", customerId)
                .put("amount", planValue.getDouble("value"))
                .put("currency", planValue.getString("currency"))
                .put("dateCharge", now.getTimeInMillis())
                .put("state", "PAID")));
        return subscription;
    }

    private static JSONObject planValue() throws JSONException {
        JSONArray values = plan.getJSONArray("additionalValues");
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getString("name").equals("PLAN_VALUE")) return values.getJSONObject(i);
        }
        throw new JSONException("The plan has no PLAN_VALUE");
    }

    private static JSONObject found(JSONObject object, String what) throws Failure {
        if (object == null) throw new Failure(404, "NOT_FOUND", "The " + what + " was not found");
        return object;
    }

    /** A refused call: its status and the {type, description} answer. */
    private static class Failure extends Exception {
        final int status;
        final JSONObject answer = new JSONObject();

        Failure(int status, String type, String description) {
            super(description);
            this.status = status;
            try {
                answer.put("type", type).put("description", description);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String query(String rawQuery, String name) throws IOException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
