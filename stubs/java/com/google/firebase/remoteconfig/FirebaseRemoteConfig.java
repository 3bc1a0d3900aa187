// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, a server
// that can't be had here). The values set on the server live in stubs/data/remote-config.json: fetch()
// reads them and succeeds, activateFetched() makes them the active ones, kept in this install's
// SharedPreferences. Keys with no active value read as "" and false.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String PREFS = "firebase_remote_config_standin";
    private static final String ACTIVE = "active";
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private String fetched;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The task is already complete; its listeners run on the main thread.
     */
    public Task<Void> fetch() {
        try {
            InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote-config.json");
            if (in == null) {
                throw new IOException("remote-config.json not found");
            }
            try {
                fetched = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).toString();
            } finally {
                in.close();
            }
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Returns false when nothing new was fetched.
     */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        prefs().edit().putString(ACTIVE, fetched).apply();
        fetched = null;
        return true;
    }

    public String getString(String key) {
        try {
            return new JSONObject(prefs().getString(ACTIVE, "{}")).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
