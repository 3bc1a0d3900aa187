// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, a sign-in service that
// can't be had here). One account per provider and e-mail, kept with the signed-in one in this install's
// SharedPreferences, so a second start is still signed in and the same e-mail and provider give the same uid.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_standin";
    private static final String CURRENT_UID = "currentUid";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The signed-in account, or null when no one is signed in.
     */
    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString(CURRENT_UID, null);
        return uid == null ? null : account(prefs, uid);
    }

    public void signOut() {
        prefs().edit().remove(CURRENT_UID).apply();
    }

    /**
     * What the sign-in screen (com.firebase.ui.auth.StandInSignInActivity) does once the user has
     * chosen a provider: the account of that provider and e-mail, made on its first sign-in, becomes
     * the current user. An empty name keeps the name the account already has.
     */
    public FirebaseUser signIn(String providerId, String email, String displayName) {
        SharedPreferences prefs = prefs();
        String uid = uidFor(providerId, email);
        if (displayName == null || displayName.isEmpty()) {
            FirebaseUser known = account(prefs, uid);
            displayName = known == null ? null : known.getDisplayName();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("providerId", providerId);
            json.put("email", email);
            if (displayName != null) {
                json.put("displayName", displayName);
            }
            prefs.edit().putString(uid, json.toString()).putString(CURRENT_UID, uid).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return getCurrentUser();
    }

    private static FirebaseUser account(SharedPreferences prefs, String uid) {
        String account = prefs.getString(uid, null);
        if (account == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(account);
            return new FirebaseUser(uid, json.getString("providerId"), json.optString("email", null),
                    json.optString("displayName", null));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A 28-character id that depends only on the provider and the e-mail.
     */
    private static String uidFor(String providerId, String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((providerId + ":" + email).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (byte b : digest) {
                uid.append(String.format("%02x", b));
            }
            return uid.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
