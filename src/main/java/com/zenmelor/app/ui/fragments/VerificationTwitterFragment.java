/*
 * Shows whether the local user's Twitter account is verified, and offers a confirm button that
 * starts a sign-in flow limited to Twitter. One of two views is shown depending on the user's
 * Twitter flag. The confirm button launches the sign-in screen with a warning logo chosen by
 * device language, and the result comes back under request code RC_SIGN_IN.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.firebase.ui.auth.AuthUI;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;

import java.util.Arrays;
import java.util.Locale;

public class VerificationTwitterFragment extends Fragment {

    /**
     * Request code that identifies the sign-in result delivered to onActivityResult.
     */
    private static final int RC_SIGN_IN = 100;

    private LinearLayout mVerifiedLayout;
    private RelativeLayout mConfirmButtonLayout;

    public static VerificationTwitterFragment newInstance() {
        VerificationTwitterFragment fragment = new VerificationTwitterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verification_twitter, container, false);

        mVerifiedLayout = (LinearLayout) rootView.findViewById(R.id.verifiedLayout);
        mConfirmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.confirmButtonLayout);

        // Held only in a local variable, since it is needed just to attach the click listener.
        Button mConfirmButton = (Button) rootView.findViewById(R.id.confirmButton);

        //Set the visibility depending if the account is linked
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            // validateVisibility dereferences the local user without checking it, which is why
            // this call is guarded; without a user both views keep the visibility from the layout
            // file.
            validateVisibility();
        }

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                link(view);
            }
        });

        return rootView;
    }

    /**
     * Builds and starts the sign-in intent. The tapped view is not used.
     */
    private void link(View view) {
        int warningIcon;

        //Determine what WARNING image depending on language
        //spa = spanish
        String isoCode = Locale.getDefault().getISO3Language();
        // getISO3Language gives the three-letter code, so Spanish locales get one warning logo and
        // every other language gets the English one.
        if (isoCode.equals("spa")) {
            warningIcon = R.drawable.linked_account_warning_facebook;
        } else {
            warningIcon = R.drawable.linked_account_warning_english;
        }

        // Twitter is the only provider offered, so this screen can only link that account.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setLogo(warningIcon)
                        .setAvailableProviders(
                                Arrays.asList(
                                        new AuthUI.IdpConfig.TwitterBuilder()
                                                .build()))
                        .setTheme(R.style.VerificationsTwitterTheme)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Returns true when the user is Twitter-verified. The local user must be non-null and
     * onCreateView must already have run, because both layout fields are set there.
     */
    public boolean validateVisibility() {
        if (ApplicationDataController.getInstance().getLocalUser().isTwitterVerified()) {
            mVerifiedLayout.setVisibility(LinearLayout.VISIBLE);
            mConfirmButtonLayout.setVisibility(LinearLayout.GONE);
            return true;
        } else {
            mVerifiedLayout.setVisibility(LinearLayout.GONE);
            mConfirmButtonLayout.setVisibility(LinearLayout.VISIBLE);
            return false;
        }
    }
}
