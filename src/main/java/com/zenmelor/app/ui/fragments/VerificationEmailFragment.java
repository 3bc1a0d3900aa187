/*
 * Shows either an "email verified" panel or a button that asks the server to send a verification
 * email, depending on the local user's flag. A tap disables the button and calls
 * APIController.emailVerify. On success it shows a snackbar and turns the button into a resend
 * button. On error it re-enables the button and shows the error text. Listener results are moved
 * onto the UI thread and ignored once the fragment has no activity.
 */
package com.zenmelor.app.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.application.MainApp;

public class VerificationEmailFragment extends Fragment {
    private LinearLayout mVerifiedLayout;
    private RelativeLayout mConfirmButtonLayout;
    private Button mConfirmButton;
    private static final long dayInMilliseconds = 8640000;
    SharedPreferences sharedPref;

    public VerificationEmailFragment() {
        // Required empty public constructor
    }


    public static VerificationEmailFragment newInstance() {
        VerificationEmailFragment fragment = new VerificationEmailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_verification_email, container, false);

        mVerifiedLayout = (LinearLayout) rootView.findViewById(R.id.emailVerifiedLayout);
        mConfirmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.confirmButtonLayout);
        mConfirmButton = (Button) rootView.findViewById(R.id.confirmEmailButton);

        buttonView();

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while a request is in flight, to prevent duplicate requests. The success
                // and error paths re-enable it.
                mConfirmButton.setClickable(false);
                emailConfirm(rootView);
            }
        });
        return rootView;
    }

    /**
     * With no local user neither visibility is set, so both layouts keep their defaults from the
     * layout file.
     */
    private void buttonView(){

        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            if (ApplicationDataController.getInstance().getLocalUser().isEmailVerified()) {
                mVerifiedLayout.setVisibility(View.VISIBLE);
                mConfirmButtonLayout.setVisibility(View.GONE);
            } else {
                mVerifiedLayout.setVisibility(View.GONE);
                mConfirmButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A new APIController is made for each tap; the listener may be called off the main thread, so
     * every view change goes through runOnUiThread.
     */
    private void emailConfirm(final View view){

        APIController apiController = new APIController(MainApp.getInstance().getApplicationContext());
        apiController.emailVerify(ApplicationDataController.getInstance().getLocalUser(), new APIController.emailVerifyListener() {
            @Override
            public void onSendMessageEvent(String response) {
                Log.d("Email Verify Success", response);
                // getActivity() is null once the fragment is detached, so there is then nowhere to
                // post the snackbar and the method stops.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(view, R.string.verifications_email_send_text, Snackbar.LENGTH_LONG).show();
                    }
                });


                // Posts its own UI change, so it runs after the snackbar has been queued.
                updateView();
            }

            @Override
            public void onSendMessageError(final String error) {
                Log.e("Email Verify Failure", error);
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConfirmButton.setClickable(true);
                        // The error text is appended directly after the error_occurred string.
                        Snackbar.make(view, getString(R.string.error_occurred) + error, Snackbar.LENGTH_LONG).show();
                    }
                });

            }
        });
    }

    /**
     * After a successful send the button is relabeled as resend and made clickable again, so the
     * user can request another email.
     */
    private void updateView(){
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConfirmButton.setText(R.string.verifications_email_button_resend);
                mConfirmButton.setClickable(true);
            }
        });
    }

}
