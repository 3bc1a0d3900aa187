// Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI's sign-in flow, a sign-in service that can't be
// had here): the sign-in intent opens StandInSignInActivity, limited to the providers asked for.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String EMAIL_PROVIDER = "password";
    public static final String GOOGLE_PROVIDER = "google.com";
    public static final String FACEBOOK_PROVIDER = "facebook.com";
    public static final String TWITTER_PROVIDER = "twitter.com";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs out of FirebaseAuth. The task is already complete; its listeners run on the main thread.
     */
    public Task<Void> signOut(Context context) {
        // Unlike FirebaseUI, whose signOut also ends the Google, Facebook and Twitter provider
        // sessions, this stub signs out of FirebaseAuth only.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }

        public static class TwitterBuilder extends Builder {
            public TwitterBuilder() {
                super(TWITTER_PROVIDER);
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;
        private int logo;
        private String tosUrl;

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            this.tosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setProviders(List<IdpConfig> idpConfigs) {
            return setAvailableProviders(idpConfigs);
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        /**
         * With no providers set, only e-mail is offered.
         */
        public Intent build() {
            ArrayList<String> offered = new ArrayList<>(providers);
            if (offered.isEmpty()) {
                offered.add(EMAIL_PROVIDER);
            }
            return new Intent(ActivityThread.currentApplication(), StandInSignInActivity.class)
                    .putStringArrayListExtra(StandInSignInActivity.EXTRA_PROVIDERS, offered)
                    .putExtra(StandInSignInActivity.EXTRA_THEME, theme)
                    .putExtra(StandInSignInActivity.EXTRA_LOGO, logo)
                    .putExtra(StandInSignInActivity.EXTRA_TOS_URL, tosUrl);
        }
    }
}
