/*
 * Shows a "verified" panel or a link button depending on whether the local user is verified with
 * Facebook. A tap starts the FirebaseUI sign-in flow offering only the Facebook provider, with a
 * logo chosen by the device language.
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

public class VerificationFacebookFragment extends Fragment {
    private LinearLayout mVerifiedLayout;
    private RelativeLayout mConfirmButtonLayout;
    private Button mConfirmButton;
    /**
     * Request code that the sign-in result comes back with.
     */
    private static final int RC_SIGN_IN = 100;

    public VerificationFacebookFragment() {
        // Required empty public constructor
    }


    public static VerificationFacebookFragment newInstance() {
        VerificationFacebookFragment fragment = new VerificationFacebookFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_verification_facebook, container, false);

        mVerifiedLayout = (LinearLayout) rootView.findViewById(R.id.verifiedLayout);
        mConfirmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.confirmButtonLayout);
        mConfirmButton = (Button) rootView.findViewById(R.id.confirmButton);


        // validateVisibility reads the local user without a null check, so it is only called when
        // one exists; otherwise both layouts keep their layout defaults.
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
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
     * Uses the English warning drawable unless the default locale's three-letter language code is
     * "spa".
     */
    private void link(View view){
        int idLayout = R.drawable.linked_account_warning_english;
        if(Locale.getDefault().getISO3Language().equals("spa")){
            idLayout = R.drawable.linked_account_warning_facebook;
        }

        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setLogo(idLayout)      // Set logo drawable
                        .setTheme(R.style.VerificationsFacebookTheme)      // Set theme
                        .setAvailableProviders(Arrays.asList(
                                new AuthUI.IdpConfig.Builder("facebook.com").build()))
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Returns true when the user is Facebook-verified. It touches the views directly, so it must
     * run after onCreateView has found them, with a non-null local user.
     */
    public boolean validateVisibility(){

        if(ApplicationDataController.getInstance().getLocalUser().isFbVerified()){
            mVerifiedLayout.setVisibility(View.VISIBLE);
            mConfirmButtonLayout.setVisibility(View.GONE);
            return true;
        }
        else {
            mVerifiedLayout.setVisibility(View.GONE);
            mConfirmButtonLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }

}
