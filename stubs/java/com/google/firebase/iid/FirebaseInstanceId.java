// Stand-in for com.google.firebase.iid.FirebaseInstanceId (the push token service, which can't be had
// here): one token per install, made on first use and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_standin";
    private static final String TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }
}
