/*
 * Drives SMS phone verification in two steps against a remote service. sendSMS asks the service to
 * text a code to a phone, and verifyCode later checks the code the user typed for the same phone
 * and country code. Each call builds its URL from a resource base URL plus the API key, issues one
 * asynchronous OkHttp request on a new client, and reports through a small listener. Apart from
 * constants computed when the class loads, nothing is kept between calls.
 */
package com.zenmelor.app.controllers;

import android.util.Log;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.application.MainApp;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthyController {

    private static final String apiKey = "YOUR_AUTHY_API_KEY";
    /**
     * Both URLs are built once during class initialisation from MainApp's context, so that context
     * must be available before this class is first used; the key travels as a query parameter on
     * every request.
     */
    private static final String baseUrlSendSMS = MainApp.getContext().getString(R.string.authyUrl)+"/protected/json/phones/verification/start?api_key="+apiKey;
    private static final String baseUrlVerifyCode = MainApp.getContext().getString(R.string.authyUrl)+"/protected/json/phones/verification/check?api_key="+apiKey;

    /**
     * Holds the JSON media type with UTF-8 charset, used for the sendSMS request body.
     */
    public final static MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/json; charset=utf-8");

    public static void sendSMS(String phone,String countryCode,final onSentSMSListener listener){


        OkHttpClient client = new OkHttpClient();
        // OkHttp runs these callbacks on a background thread, so a listener that updates views
        // must switch to the main thread itself.
        final Callback sendSMSCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Error", "Authy sms failed: " + e.getMessage());

                // Network failures reach the listener with an empty message; the exception text is
                // only logged.
                listener.onError("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject responseObj = new JSONObject(response.body().string());
                    Log.d("response", "Authy  responseObj: " + responseObj);
                    // Success depends only on the HTTP status; the parsed body is logged but not
                    // inspected, although a body that is not valid JSON still ends as an error.
                    if (response.isSuccessful()) {
                        listener.onSuccess();
                    } else {
                        listener.onError("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("");
                }

            }
        };

        Locale spanish = new Locale("es", "ES");
        String postBody = "{ \"via\": \"sms\", \"country_code\": \""+countryCode+"\", \"phone_number\": \""+phone+"\"  }";
        // The locale parameter is "es" when the device language is Spanish and "en" for any other
        // language.
        String url = baseUrlSendSMS+"&locale="+(Locale.getDefault().getLanguage().equals(spanish.getLanguage()) ? "es":"en");
        // The API key is masked so it never reaches the log
        Log.d("Authy request ", "Authy request: "+url.replace(apiKey, "***"));
        Log.d("Authy body:", postBody);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_MARKDOWN, postBody))
                .header( "Content-Type", "application/json")
                .build();
        client.newCall(request).enqueue(sendSMSCallback);
    }

    public static void verifyCode(String token, String phone,String countryCode,final onVerifyCodeListener listener){

        OkHttpClient client = new OkHttpClient();
        final Callback sendSMSCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Error", "Authy verifications failed: " + e.getMessage());

                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject responseObj = new JSONObject(response.body().string());
                    Log.d("response", "Authy  responseObj: " + responseObj);
                    // Verification needs both a 2xx status and "success": true in the body; a body
                    // without that flag counts as failure.
                    if (response.isSuccessful() && responseObj.optBoolean("success", false)) {
                        listener.onSuccess();
                    } else {
                        listener.onError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }

            }
        };

        // The check is a GET with every value in the query string, so the phone and countryCode
        // given to sendSMS must be repeated here, with the user's code as token.
        String url = baseUrlVerifyCode+"&country_code="+countryCode+"&phone_number="+phone+"&verification_code="+token;
        // The API key is masked so it never reaches the log
        Log.d("Authy request ", "Authy request: "+url.replace(apiKey, "***"));
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(sendSMSCallback);
    }

    public interface onSentSMSListener{
        public void onError(String message);
        public void onSuccess();
    }

    public interface onVerifyCodeListener{
        public void onError();
        public void onSuccess();
    }

}
