/*
 * Wraps the app's backend calls. Each public method builds a map of parameters from model objects
 * and posts it through RestHelper to a path under one of two base URLs read from string resources.
 * It then reports the outcome to the listener interface declared next to it. Zeep, chat, search,
 * email, distance and qualify calls use the first base URL, and the remittance calls use the V3
 * one. Responses are judged by their "code" field: most methods require "OK", while emailVerify,
 * getDistance and qualify accept anything except "ERROR". The two base URLs are fixed at
 * construction and are the only state, so calls can be made in any order.
 */
package com.zenmelor.app.controllers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.zenmelor.app.R;
import com.zenmelor.app.helpers.RestHelper;
import com.zenmelor.app.model.ITransactionComponent;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIController {

    /**
     * Base URL for the zeep, chat, nearby search, email confirmation, distance and qualify
     * endpoints.
     */
    public final String API_URL;
    /**
     * Base URL for the remittance endpoints: create, accept, list and remittance chat.
     */
    public final String API_URL_V3;

    /**
     * Receives the result of sendZeep and sendRemittanceZeep: the response's "content" string on
     * success, or on failure either RestHelper's own error text or the literal "Error".
     */
    public interface SendZeepListener{
        public void onZeepSentError(String message);
        public void onZeepSentEvent(String content);
    }

    /**
     * The Context is used only to read both base URLs from resources and is not kept.
     */
    public APIController(Context context) {
        this.API_URL = context.getResources().getString(R.string.firebaseAPIUrl);
        this.API_URL_V3 = context.getResources().getString(R.string.firebaseAPIUrlV3);
    }

    /**
     * Asks the server to create a zeep between two transactions, sending both transaction ids and
     * the ids of the users who created each; both transactions and their creators must be
     * non-null, since their ids are read before any request is made.
     */
    public void sendZeep(Transaction from, Transaction to, final SendZeepListener listener){
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("transactionFrom", from.getId());
        postParams.put("transactionTo", to.getId());
        postParams.put("userFrom", from.getCreatedBy().getId());
        postParams.put("userTo", to.getCreatedBy().getId());

        // Errors reported by RestHelper are passed to the listener with their message unchanged;
        // parsed responses are examined in onSuccess.
        RestHelper.post(API_URL + "/zeep/create", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onZeepSentError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Only a "code" of exactly "OK" counts as success; any other code, or a
                    // missing "code" or "content" key (getString then throws JSONException),
                    // reaches the listener as the error "Error".
                    if(obj.getString("code").equals("OK")){
                        listener.onZeepSentEvent(obj.getString("content"));
                    }else{
                        listener.onZeepSentError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onZeepSentError("Error");
                }
            }

        });
    }

    /**
     * Same request and result handling as the three-argument sendZeep, plus an optional opening
     * message.
     */
    public void sendZeep(Transaction from, Transaction to,String startMessage, final SendZeepListener listener){
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("transactionFrom", from.getId());
        postParams.put("transactionTo", to.getId());
        postParams.put("userFrom", from.getCreatedBy().getId());
        postParams.put("userTo", to.getCreatedBy().getId());
        // A null or empty startMessage is left out of the parameters rather than sent as an empty
        // value, so the server receives the same request as from the overload without it.
        if(startMessage!=null && !startMessage.equals("")) {
            postParams.put("startMessage", startMessage);
        }

        RestHelper.post(API_URL + "/zeep/create", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onZeepSentError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if(obj.getString("code").equals("OK")){
                        listener.onZeepSentEvent(obj.getString("content"));
                    }else{
                        listener.onZeepSentError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onZeepSentError("Error");
                }
            }

        });
    }

    /**
     * Creates a zeep between two remittances on the V3 base URL; the remittance ids go under
     * remittanceFrom and remittanceTo, the creators' ids and the optional startMessage follow the
     * same rules as sendZeep.
     */
    public void sendRemittanceZeep(Remittance from, Remittance to,String startMessage, final SendZeepListener listener){
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("remittanceFrom", from.getId());
        postParams.put("remittanceTo", to.getId());
        postParams.put("userFrom", from.getCreatedBy().getId());
        postParams.put("userTo", to.getCreatedBy().getId());
        if(startMessage!=null && !startMessage.equals("")) {
            postParams.put("startMessage", startMessage);
        }

        RestHelper.post(API_URL_V3 + "/remittance/create", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onZeepSentError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if(obj.getString("code").equals("OK")){
                        listener.onZeepSentEvent(obj.getString("content"));
                    }else{
                        listener.onZeepSentError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onZeepSentError("Error");
                }
            }

        });
    }

    /******************* ZEEP/ACCEPT *******************/
    public void acceptZeep(Request request, final AcceptZeepListener listener) {
        // Accepting needs only the request id; the result reaches AcceptZeepListener under the
        // same "OK" or "Error" rule used when creating a zeep.
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("requestId", request.getId());

        RestHelper.post(API_URL + "/zeep/accept", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onZeepAcceptError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if(obj.getString("code").equals("OK")){
                        listener.onZeepAcceptEvent(obj.getString("content"));
                    }else{
                        listener.onZeepAcceptError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onZeepAcceptError("Error");
                }
            }

        });
    }

    /******************* ZEEP/ACCEPT REMITTANCE *******************/
    public void acceptRemittanceZeep(Request request, final AcceptZeepListener listener) {
        Map<String, Object> postParams = new HashMap<String, Object>();
        // The remittance accept endpoint takes the id under requestRemittanceId instead of
        // requestId and lives on the V3 base URL.
        postParams.put("requestRemittanceId", request.getId());

        RestHelper.post(API_URL_V3 + "/remittance/accept", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onZeepAcceptError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if(obj.getString("code").equals("OK")){
                        listener.onZeepAcceptEvent(obj.getString("content"));
                    }else{
                        listener.onZeepAcceptError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onZeepAcceptError("Error");
                }
            }

        });
    }

    /******************* ACCEPT ZEEP LISTENER *******************/
    public interface AcceptZeepListener {
        public void onZeepAcceptError(String message);
        public void onZeepAcceptEvent(String content);
    }

    /******************* SEND MESSAGE *******************/
    public void sendMessage(Message message, final SendMessageListener listener){
        // The message must carry a request whose userFrom and userTo are set, because their ids
        // are read while building the parameters.
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("requestId", message.getRequest().getId());
        // The recipient is the request's other party: if the sender is the request's userFrom the
        // message goes to userTo, otherwise to userFrom. For a request from A to B, a message
        // written by B is sent with userFrom B and userTo A.
        String oUserTo;
        if(message.getRequest().getUserFrom().getId().equals(message.getUser().getId())){
            oUserTo = message.getRequest().getUserTo().getId();
        }else{
            oUserTo = message.getRequest().getUserFrom().getId();
        }
        postParams.put("userFrom", message.getUser().getId());
        postParams.put("userTo", oUserTo);
        postParams.put("message", message.getMessage());

        RestHelper.post(API_URL + "/chat/send_message", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onSendMessageError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if(obj.getString("code").equals("OK")){
                        listener.onSendMessageEvent(obj.getString("content"));
                    }else{
                        listener.onSendMessageError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSendMessageError("Error");
                }
            }

        });
    }

    /******************* SEND MESSAGE REMITTANCE***************************/
    public void sendRemittanceMessage(Message message, final SendMessageListener listener){
        Map<String, Object> postParams = new HashMap<String, Object>();
        Request request = message.getRequest();
        // A message with no request posts nothing and never calls the listener, so a caller cannot
        // count on a callback in that case.
        if(request!=null){
            postParams.put("requestRemittanceId", request.getId());
            String userTo;
            // The recipient is chosen as in sendMessage: whichever party of the request is not the
            // sender.
            if(request.getUserFrom().getId().equals(message.getUser().getId())){
                userTo = request.getUserTo().getId();
            }else{
                userTo = request.getUserFrom().getId();
            }
            postParams.put("userFrom", message.getUser().getId());
            postParams.put("userTo", userTo);
            postParams.put("message", message.getMessage());

            // Posted to the remittance chat path on the V3 base URL, with the id under
            // requestRemittanceId.
            RestHelper.post(API_URL_V3 + "/chat_remittance/send_message_remittance", postParams, new RestHelper.PostRequestListener() {
                @Override
                public void onError(String message) {
                    listener.onSendMessageError(message);
                }

                @Override
                public void onSuccess(JSONObject obj) {
                    try {
                        if(obj.getString("code").equals("OK")){
                            listener.onSendMessageEvent(obj.getString("content"));
                        }else{
                            listener.onSendMessageError("Error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onSendMessageError("Error");
                    }
                }

            });
        }


    }

    /******************* SEND MESSAGE LISTENER *******************/
    public interface SendMessageListener {
        public void onSendMessageError(String message);
        public void onSendMessageEvent(String content);
    }

    /******************* SEARCH OFFERS *******************/
    public void searchOffers(User user, Location location, String range, final SearchOffersListener listener) {
        Map<String, Object> postParams = new HashMap<String, Object>();
        // A missing user is sent as the numeric id 1 rather than omitted.
        if(user!=null) {
            postParams.put("userId", user.getId());
        } else {
            postParams.put("userId", 1);
        }

        // The position comes first from the passed device location, then from the user's stored
        // geopoint map, which is read by its "latitude" and "longitude" keys.
        if(location != null) {
            postParams.put("latitude", location.getLatitude());
            postParams.put("longitude", location.getLongitude());
        }else{
            if(user != null && user.getGeopoint() != null && user.getGeopoint() != null){
                postParams.put("latitude", user.getGeopoint().get("latitude"));
                postParams.put("longitude", user.getGeopoint().get("longitude"));
            }else{
                // With neither source the search ends here: the listener gets a successful event
                // with a null result and no request is sent, so null must be handled as "nothing
                // to show" rather than as an error.
                listener.onSearchOffersEvent(null);
                return;
            }
        }

        // range is sent as given only when non-null; otherwise the key is absent from the request.
        if(range != null){
            postParams.put("range", range);
        }

        RestHelper.post(API_URL + "/zeep/nearby", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onSearchOffersError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {

                    if(obj.getString("code").equals("OK")){
                        // A "content" value that is missing or not a JSON object is reported as a
                        // successful event with a null result; only a non-OK or missing "code"
                        // goes to onSearchOffersError.
                        try{
                            listener.onSearchOffersEvent(obj.getJSONObject("content"));
                        } catch (JSONException e){
                            listener.onSearchOffersEvent(null);
                        }

                    }else{
                        listener.onSearchOffersError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSearchOffersError("Error");
                }
            }

        });
    }

    /******************** SEARCH REMITTANCE ************************************************/
    public void searchRemittances(String userId, final SearchRemittancesListener listener) {
        Map<String, Object> postParams = new HashMap<String, Object>();
        if(userId!=null) {
            // The id is wrapped in literal double quotes, so id abc is sent as "abc" with the
            // quote characters included; a null id becomes the numeric 1 without quotes.
            postParams.put("userId", "\""+userId+"\"");
        } else {
            postParams.put("userId", 1);
        }

        RestHelper.post(API_URL_V3 + "/remittance/remittances", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onSearchRemittancesError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {

                    // Result handling matches searchOffers: a "content" that is not an object
                    // yields a null event, and a non-OK code yields "Error".
                    if(obj.getString("code").equals("OK")){
                        try{
                            listener.onSearchRemittancesEvent(obj.getJSONObject("content"));
                        } catch (JSONException e){
                            listener.onSearchRemittancesEvent(null);
                        }

                    }else{
                        listener.onSearchRemittancesError("Error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSearchRemittancesError("Error");
                }
            }

        });
    }

    /******************* SEARCH OFFERS LISTENER *******************/
    public interface SearchOffersListener {
        public void onSearchOffersError(String message);
        /**
         * result may be null, both when searchOffers found no position to search from and when the
         * response's content is not a JSON object.
         */
        public void onSearchOffersEvent(JSONObject result);
    }

    /**
     * As with SearchOffersListener, onSearchRemittancesEvent receives null when the response's
     * content is not a JSON object.
     */
    public interface SearchRemittancesListener {
        public void onSearchRemittancesError(String message);
        public void onSearchRemittancesEvent(JSONObject result);
    }

    /******************* EMAIL CONFIRM *******************/
    public void emailVerify(User user, final emailVerifyListener listener){
        Log.e("Language:",Locale.getDefault().getDisplayLanguage());
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("userId", user.getId());
        // lang is the name of the default locale's language as displayed in that locale, for
        // example "English", not a two-letter code.
        postParams.put("lang", Locale.getDefault().getDisplayLanguage());

        RestHelper.post(API_URL + "/users/confirm", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onSendMessageError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Here success is any code other than "ERROR", and both outcomes pass on the
                    // response's "description" text rather than "content"; a missing "code" or
                    // "description" still ends as "Error".
                    if(!obj.getString("code").equals("ERROR")){
                        listener.onSendMessageEvent(obj.getString("description"));
                    }else{
                        listener.onSendMessageError(obj.getString("description"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSendMessageError("Error");
                }
            }

        });
    }

    /******************* EMAIL LISTENER *******************/
    public interface emailVerifyListener {
        public void onSendMessageError(String message);
        public void onSendMessageEvent(String content);
    }

    /******************* CURRENT DISTANCE *******************/
    public void getDistance(User user, ITransactionComponent transaction, final currentDistanceListener listener){
        // Without a stored geopoint for the user, the error is reported at once and no request is
        // sent; user itself must be non-null.
        if(user.getGeopoint()==null){
            listener.onCurrentDistanceError("Error");
        }else{
            Map<String, Object> postParams = new HashMap<String, Object>();
            // Only the transaction's id is sent, together with the user's stored coordinates, so
            // any ITransactionComponent can be measured against.
            postParams.put("transactionId", transaction.getId());
            postParams.put("latitude", user.getGeopoint().get("latitude"));
            postParams.put("longitude", user.getGeopoint().get("longitude"));

            RestHelper.post(API_URL + "/zeep/distance", postParams, new RestHelper.PostRequestListener() {
                @Override
                public void onError(String message) {
                    listener.onCurrentDistanceError(message);
                }

                @Override
                public void onSuccess(JSONObject obj) {
                    try {
                        // Any code other than "ERROR" counts as success, and the distance is
                        // passed on as the unparsed "content" string; an ERROR response passes its
                        // "description" instead.
                        if(!obj.getString("code").equals("ERROR")){
                            listener.onCurrentDistanceEvent(obj.getString("content"));
                        }else{
                            listener.onCurrentDistanceError(obj.getString("description"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onCurrentDistanceError("Error");
                    }
                }

            });
        }
    }

    /******************* CURRENT DISTANCE LISTENER *******************/
    public interface currentDistanceListener {
        public void onCurrentDistanceError(String message);
        /**
         * distance is the raw string from the response's "content" field, not a number.
         */
        public void onCurrentDistanceEvent(String distance);
    }

    /******************* Qualify *******************/
    public void qualify(User user, Request request, String comment, int score, final QualifyListener listener){
        // Sends a rating for a request made by the given user, with a free-text comment and an
        // integer score; neither the score's range nor the comment is checked here.
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("requestId", request.getId());
        postParams.put("userId", user.getId());
        postParams.put("comment", comment);
        postParams.put("score", score);

        RestHelper.post(API_URL + "/zeep/qualify", postParams, new RestHelper.PostRequestListener() {
            @Override
            public void onError(String message) {
                listener.onQualifyError(message);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Same rule as getDistance: anything but "ERROR" succeeds with "content", and
                    // an ERROR response fails with its "description".
                    if(!obj.getString("code").equals("ERROR")){
                        listener.onQualifyEvent(obj.getString("content"));
                    }else{
                        listener.onQualifyError(obj.getString("description"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onQualifyError("Error");
                }
            }

        });
    }

    /******************* Qualify LISTENER *******************/
    public interface QualifyListener {
        public void onQualifyError(String message);
        public void onQualifyEvent(String content);
    }

}
