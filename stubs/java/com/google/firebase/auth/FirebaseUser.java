// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication's signed-in account):
// an account of the FirebaseAuth stand-in, signed in with one provider.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String providerId;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String providerId, String email, String displayName) {
        this.uid = uid;
        this.providerId = providerId;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The sign-in screen takes no photo, so there is none.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * The ids of the providers this account signs in with ("password", "google.com", ...).
     */
    public List<String> getProviders() {
        List<String> providers = new ArrayList<>();
        providers.add(providerId);
        return providers;
    }
}
