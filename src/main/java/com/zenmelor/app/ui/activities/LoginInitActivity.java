package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zenmelor.app.R;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.LoginInitFragment;

import java.util.Arrays;

/**
 * Login screen hosting LoginInitFragment. Signing in opens the timeline of the current mode, which
 * starts the session with the signed-in email. The fragment's close button opens the timeline as a
 * guest and leaves this screen below it, so the guest can come back here.
 */
public class LoginInitActivity extends AppCompatActivity {

    /**
     * Request code for the sign-in activity, the same one the other sign-in screens use.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_init);

        // replace swaps out a fragment restored after recreation, so it is not stacked under this
        // new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.loginInitView, new LoginInitFragment())
                .commit();
    }

    /**
     * Opens the sign-in flow with email, Google and Facebook. The result comes back to
     * onActivityResult with RC_SIGN_IN.
     */
    public void initLogin() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setTheme(R.style.SessionTheme)
                        .setLogo(R.drawable.logo_zenmelor)
                        .setTosUrl("http://www.app.example/terminos")
                        .setAvailableProviders(Arrays.asList(
                                new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build(),
                                new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build(),
                                new AuthUI.IdpConfig.Builder(AuthUI.FACEBOOK_PROVIDER).build())).build(),
                RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed sign-in leaves the login screen as it is.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            ((MainApp) getApplication()).setWithoutLogin(false);

            Intent intent;
            if (((MainApp) getApplication()).isUsingLikeRemittance()) {
                intent = new Intent(this, TimeLineRemittanceActivity.class);
            } else {
                intent = new Intent(this, TimeLineActivity.class);
            }
            // The timeline starts the session with this email. An empty one makes it use the
            // account's own.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String email = (user != null && user.getEmail() != null) ? user.getEmail() : "";
            intent.putExtra("email", email);
            // Clearing the task drops the guest screens and any other login screen below.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
