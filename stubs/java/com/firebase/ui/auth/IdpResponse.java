// Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI's sign-in result): what
// StandInSignInActivity returns with RESULT_OK.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_PROVIDER = "idp_provider";
    private static final String EXTRA_EMAIL = "idp_email";

    private final String providerType;
    private final String email;

    IdpResponse(String providerType, String email) {
        this.providerType = providerType;
        this.email = email;
    }

    /**
     * Null for a cancelled sign-in, which returns no data.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), resultIntent.getStringExtra(EXTRA_EMAIL));
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_PROVIDER, providerType).putExtra(EXTRA_EMAIL, email);
    }
}
