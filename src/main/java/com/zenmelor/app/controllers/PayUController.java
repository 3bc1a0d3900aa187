/*
 * Every public operation builds a path, and for writes a JSON body, and hands it to call. call
 * prefixes the payuUrl resource and the versioned API path, sends the request asynchronously
 * through one shared OkHttp client, and turns the reply into a JSON object or an error text.
 * deliver posts that result to the main looper, where a per-operation adapter calls the caller's
 * typed listener. The plan id, API version, trial days and visibility are fixed when the instance
 * is made, and the current credit card is its only mutable state. createSubscription reads the
 * PayU customer id stored on the local user, so that id must already be set, for example from the
 * id createClient returns.
 */
package com.zenmelor.app.controllers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenmelor.app.R;
import com.zenmelor.app.model.PayUCreditCard;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Paid verification through PayU's recurring payments API (plan, customer, subscription, bills,
 * credit cards), at the "payuUrl" setting. The remote config's fetch creates the instance; a
 * process that started elsewhere (a push) gets one from the values remote config has active.
 * Listeners are called on the main thread.
 */
public class PayUController {

    /**
     * Content type given to every request body that call builds.
     */
    public final static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each createInstance call replaces this, and getInstance fills it lazily only while it is
     * still null.
     */
    private static PayUController instance;

    /**
     * Inserted into every URL as /payments-api/rest/v{apiVersion}.
     */
    private final String apiVersion;
    /**
     * Serves both as the id in /plans/{planId} and as planCode in the subscription body.
     */
    private final String planId;
    /**
     * Sent as it is, as a string, in the trialDays field of each new subscription.
     */
    private final String trialDays;
    private final boolean visible;
    /**
     * One client serves every call, so all requests share its connections and threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Only its getter and setter touch it; no request in this class reads it.
     */
    private PayUCreditCard currentCreditCard;

    private PayUController(String apiVersion, String planId, String trialDays, boolean visible) {
        this.apiVersion = apiVersion;
        this.planId = planId;
        this.trialDays = trialDays;
        this.visible = visible;
    }

    /**
     * Builds a fresh instance each time, so any card stored on the previous one is dropped.
     */
    public static void createInstance(String apiVersion, String planId, String trialDays, boolean prodMode, boolean visible) {
        // The one payuUrl setting serves both modes, so prodMode is only logged.
        Log.d("PayU", "PayU " + (prodMode ? "production" : "sandbox") + " API v" + apiVersion + ", plan " + planId);
        instance = new PayUController(apiVersion, planId, trialDays, visible);
    }

    public static PayUController getInstance() {
        if (instance == null) {
            // The values are whatever remote config has active at this moment, which may still be
            // its defaults if no fetch has been activated.
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            createInstance(config.getString("PAYU_CURRENT_VERSION_API"), config.getString("PAYU_PLAN_ID"),
                    config.getString("PAYU_TRIAL_DAYS"), config.getBoolean("PAYU_PROD_MODE"), config.getBoolean("PAYU_VISIBLE"));
        }
        return instance;
    }

    /**
     * Whether paid verification is offered at all.
     */
    public boolean GetVisible() {
        return visible;
    }

    public PayUCreditCard getCurrentCreditCard() {
        return currentCreditCard;
    }

    public void setCurrentCreditCard(PayUCreditCard currentCreditCard) {
        this.currentCreditCard = currentCreditCard;
    }

    public void getPlanData(final GetPlanDataListener listener) {
        // The plan reply is passed on whole, without being parsed.
        call("GET", "/plans/" + planId, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onGetPlanData(response);
            }

            @Override
            public void onError(String error) {
                listener.onGetPlanDataError(error);
            }
        });
    }

    /**
     * Creates the PayU customer for the local user, with the user's name and e-mail.
     */
    public void createClient(final CreateClientListener listener) {
        // The local user is dereferenced directly, so a signed-in local user is a precondition of
        // this call.
        User user = ApplicationDataController.getInstance().getLocalUser();
        JSONObject body = new JSONObject();
        // If building the body fails, the failure goes to the listener and no request is sent; the
        // same pattern appears in createSubscription.
        try {
            body.put("fullName", user.getName());
            body.put("email", user.getEmail());
        } catch (JSONException e) {
            listener.onCreateClientError(e.getMessage());
            return;
        }
        call("POST", "/customers", body, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the new customer's id is handed on. A reply without an id field becomes
                    // an error through the catch.
                    listener.onCreateClient(response.getString("id"));
                } catch (JSONException e) {
                    listener.onCreateClientError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                listener.onCreateClientError(error);
            }
        });
    }

    /**
     * Subscribes the local user's PayU customer to the plan with the given card, paying the first
     * period at once.
     */
    public void createSubscription(PayUCreditCard card, final CreateSubscriptionListener listener) {
        // Nests the address inside the card, the card inside the customer's creditCards array, and
        // the customer and plan code inside the subscription body.
        JSONObject body = new JSONObject();
        try {
            JSONObject address = new JSONObject();
            address.put("line1", card.getLine1());
            address.put("city", card.getCity());
            address.put("state", card.getState());
            address.put("country", card.getCountry());
            address.put("postalCode", card.getPostalCode());
            address.put("phone", card.getPhone());

            JSONObject creditCard = new JSONObject();
            creditCard.put("name", card.getName());
            creditCard.put("document", card.getDocument());
            creditCard.put("number", card.getNumber());
            creditCard.put("expMonth", card.getExpMonth());
            creditCard.put("expYear", card.getExpYear());
            creditCard.put("type", card.getType());
            creditCard.put("address", address);

            JSONObject customer = new JSONObject();
            // When the local user has no PayU customer id, org.json's put with a null value leaves
            // the id field out of the customer object.
            customer.put("id", ApplicationDataController.getInstance().getLocalUser().getPayuClientId());
            customer.put("creditCards", new JSONArray().put(creditCard));

            // quantity and installments are both 1: one unit of the plan, charged in a single
            // instalment.
            body.put("quantity", 1);
            body.put("installments", 1);
            body.put("trialDays", trialDays);
            body.put("immediatePayment", true);
            body.put("customer", customer);
            body.put("plan", new JSONObject().put("planCode", planId));
        } catch (JSONException e) {
            listener.onCreateSubscriptionError(e.getMessage());
            return;
        }
        call("POST", "/subscriptions", body, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // This id is the one that getSubscription, getBill and cancelSubscription take
                    // as subscriptionId.
                    listener.onCreateSubscription(response.getString("id"));
                } catch (JSONException e) {
                    listener.onCreateSubscriptionError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                listener.onCreateSubscriptionError(error);
            }
        });
    }

    public void getSubscription(String subscriptionId, final GetSubscriptionListener listener) {
        // Both the subscription and its bill come back as PayU sends them, unparsed.
        call("GET", "/subscriptions/" + subscriptionId, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onGetSubscription(response);
            }

            @Override
            public void onError(String error) {
                listener.onGetSubscriptionError(error);
            }
        });
    }

    public void getBill(String subscriptionId, final GetBillListener listener) {
        // Here the subscription id goes in the query string rather than the path.
        call("GET", "/recurringBill?subscriptionId=" + subscriptionId, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onGetBill(response);
            }

            @Override
            public void onError(String error) {
                listener.onGetBillError(error);
            }
        });
    }

    public void getCreditCard(String token, final GetCreditCardListener listener) {
        // The card token is the last path segment.
        call("GET", "/creditCards/" + token, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onGetCreditCard(response);
            }

            @Override
            public void onError(String error) {
                listener.onGetCreditCardError(error);
            }
        });
    }

    public void cancelSubscription(String subscriptionId, final CancelSubscriptionListener listener) {
        // A DELETE sent without a body; PayU's reply is passed on as the result of the
        // cancellation.
        call("DELETE", "/subscriptions/" + subscriptionId, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onCancelSubscription(response);
            }

            @Override
            public void onError(String error) {
                listener.onCancelSubscriptionError(error);
            }
        });
    }

    /**
     * Sends one request and hands the JSON reply, or the error's description, to the listener on
     * the main thread.
     */
    private void call(String method, String path, JSONObject body, final ResponseListener listener) {
        // Example: with apiVersion "1" and path /plans/P, the URL is the payuUrl string followed
        // by /payments-api/rest/v1/plans/P.
        String url = MainApp.getContext().getString(R.string.payuUrl) + "/payments-api/rest/v" + apiVersion + path;
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .method(method, body != null ? RequestBody.create(MEDIA_TYPE_JSON, body.toString()) : null)
                .build();

        // enqueue runs the request on OkHttp's background threads, so the callbacks below stay off
        // the main thread until deliver posts them.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Some IOExceptions carry no message, so toString gives at least the exception
                // type.
                deliver(listener, null, e.getMessage() != null ? e.getMessage() : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body. A missing body becomes empty text, which
                // then fails JSON parsing below.
                String text = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject json = new JSONObject(text);
                    // A 2xx reply passes the JSON on. Otherwise PayU's description field becomes
                    // the error text, or, without it, the status alone, such as "HTTP 404".
                    if (response.isSuccessful()) {
                        deliver(listener, json, null);
                    } else {
                        deliver(listener, null, json.optString("description", "HTTP " + response.code()));
                    }
                } catch (JSONException e) {
                    // Any reply that is not a JSON object, even with a 2xx status, is reported
                    // with its status and raw text, for example an HTML error page.
                    deliver(listener, null, "HTTP " + response.code() + " " + text);
                }
            }
        });
    }

    /**
     * Only one of the two values is used: a null error means success. Being static, the method
     * keeps no reference to the controller.
     */
    private static void deliver(final ResponseListener listener, final JSONObject response, final String error) {
        // The Handler is bound to the main looper, so delivery reaches the main thread whichever
        // OkHttp thread called this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResponse(response);
                } else {
                    // Every error is logged under the PayU tag before the listener sees it.
                    Log.e("PayU", error);
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Untyped callback shared by every request; each public method adapts it to its own listener
     * type.
     */
    private interface ResponseListener {
        void onResponse(JSONObject response);

        void onError(String error);
    }

    /**
     * Each public listener pairs a success callback with an error callback. The error callback
     * gets either the text built in call or a JSON exception message, and at most one of the two
     * runs per request.
     */
    public interface GetPlanDataListener {
        void onGetPlanData(JSONObject response);

        void onGetPlanDataError(String error);
    }

    public interface CreateClientListener {
        void onCreateClient(String clientId);

        void onCreateClientError(String error);
    }

    public interface CreateSubscriptionListener {
        void onCreateSubscription(String subscriptionId);

        void onCreateSubscriptionError(String error);
    }

    public interface GetSubscriptionListener {
        void onGetSubscription(JSONObject response);

        void onGetSubscriptionError(String error);
    }

    public interface GetBillListener {
        void onGetBill(JSONObject response);

        void onGetBillError(String error);
    }

    public interface GetCreditCardListener {
        void onGetCreditCard(JSONObject response);

        void onGetCreditCardError(String error);
    }

    public interface CancelSubscriptionListener {
        void onCancelSubscription(JSONObject response);

        void onCancelSubscriptionError(String error);
    }
}
