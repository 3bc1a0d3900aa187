package com.zenmelor.app.helpers;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts to the app's REST backend. The params go as one JSON object, and the reply must be a JSON
 * object. The call runs in the background and the listener is called on the main thread, since
 * some callers touch views and the shared data caches from it.
 */
public class RestHelper {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String url, Map<String, Object> params, final PostRequestListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, new JSONObject(params).toString()))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, e.getMessage() != null ? e.getMessage() : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    deliverError(listener, "HTTP " + response.code() + " " + body);
                    return;
                }
                try {
                    final JSONObject obj = new JSONObject(body);
                    // A new Handler each time: the main looper is looked up when the reply arrives.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(obj);
                        }
                    });
                } catch (JSONException e) {
                    deliverError(listener, e.getMessage());
                }
            }
        });
    }

    private static void deliverError(final PostRequestListener listener, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(message);
            }
        });
    }

    public interface PostRequestListener {
        void onError(String message);

        void onSuccess(JSONObject obj);
    }
}
