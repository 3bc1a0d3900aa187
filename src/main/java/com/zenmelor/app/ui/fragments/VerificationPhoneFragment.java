/*
 * Drives a phone verification screen in steps: enter a number and send an SMS, type the received
 * code, then show a verified notice. Each step is a layout, and the click handlers and async
 * callbacks move between steps only by setting visibility. Send and confirm both read the same
 * number field and country picker. After a code is accepted, the local user object is changed in
 * place and pushed to the server, and the screen shows verified only once the server returns the
 * updated user. Every async callback checks that the fragment still has an activity before
 * touching views.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rilixtech.CountryCodePicker;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.AuthyController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

public class VerificationPhoneFragment extends Fragment {

    /**
     * Each layout below is one step of the flow, and nothing but visibility changes on these views
     * moves the user between steps.
     */
    private Button mSendSMSButton;
    private Button mConfirmCodeButton;
    private LinearLayout mResendLayout;
    private LinearLayout mHaveCodeLayout;
    private LinearLayout mSendSMSLayout;
    private LinearLayout mConfirmCodeLayout;
    private LinearLayout mProgressLayout;
    private LinearLayout mVerifiedLayout;
    /**
     * The selected country code is sent beside the typed number in both the SMS and verify
     * requests, and is written to the user once the code is accepted.
     */
    private CountryCodePicker mCountryCodeText;
    private EditText mPhoneNumberText;
    private EditText mTokenNumberText;
    private TextView mVerifiedText;
    private LinearLayout mResendTextLayout;
    private LinearLayout mHaveCodeTextLayout;

    /**
     * Takes no arguments, so the screen's starting state comes only from the local user read in
     * onCreateView.
     */
    public static VerificationPhoneFragment newInstance() {
        VerificationPhoneFragment fragment = new VerificationPhoneFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept final because the async callbacks below use it as the Snackbar anchor after this
        // method has returned.
        final View rootView = inflater.inflate(R.layout.fragment_verification_phone, container, false);

        mResendLayout = (LinearLayout) rootView.findViewById(R.id.resendLayout);
        mHaveCodeLayout = (LinearLayout) rootView.findViewById(R.id.haveCodeLayout);
        mSendSMSLayout = (LinearLayout) rootView.findViewById(R.id.sendSMSLayout);
        mConfirmCodeLayout = (LinearLayout) rootView.findViewById(R.id.confirmCodeLayout);
        mResendTextLayout = (LinearLayout) rootView.findViewById(R.id.resendTextLayout);
        mHaveCodeTextLayout = (LinearLayout) rootView.findViewById(R.id.haveCodeTextLayout);

        mSendSMSButton = (Button) rootView.findViewById(R.id.sendSMSButton);
        mConfirmCodeButton = (Button) rootView.findViewById(R.id.confirmCodeButton);

        mVerifiedText = (TextView) rootView.findViewById(R.id.phone_verified_text);

        mProgressLayout = (LinearLayout) rootView.findViewById(R.id.phoneProgressLayout);
        mVerifiedLayout = (LinearLayout) rootView.findViewById(R.id.phoneVerifiedLayout);

        mCountryCodeText = (CountryCodePicker) rootView.findViewById(R.id.country_code_text);
        mPhoneNumberText = (EditText) rootView.findViewById(R.id.phone_number_text);
        mTokenNumberText = (EditText) rootView.findViewById(R.id.phone_token_text);

        //Set the visibility correct
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            // Only reached when there is a local user; without one, every step keeps the
            // visibility set in the layout file. A verified user sees the verified notice together
            // with the resend link, so they can verify a number again.
            if (ApplicationDataController.getInstance().getLocalUser().isPhoneVerified()) {
                mSendSMSLayout.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mHaveCodeLayout.setVisibility(View.GONE);
                mVerifiedLayout.setVisibility(View.VISIBLE);
                mResendLayout.setVisibility(View.VISIBLE);
                mVerifiedText.setText(R.string.verification_phone_number_verified);
            } else {
                // An unverified user starts on the send form and can also jump straight to code
                // entry through the "have code" link.
                mSendSMSLayout.setVisibility(View.VISIBLE);
                mHaveCodeLayout.setVisibility(View.VISIBLE);

                mProgressLayout.setVisibility(View.GONE);
                mVerifiedLayout.setVisibility(View.GONE);
                mResendLayout.setVisibility(View.GONE);
                mVerifiedText.setText(R.string.verification_phone_not_verified);
            }
        }

        //Resend Text Button
        mResendTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the verified or confirm step and returns to the send form, so a new SMS
                // can be requested.
                mVerifiedLayout.setVisibility(View.GONE);
                mConfirmCodeLayout.setVisibility(View.GONE);
                mResendLayout.setVisibility(View.GONE);
                mSendSMSLayout.setVisibility(View.VISIBLE);
                mHaveCodeLayout.setVisibility(View.VISIBLE);
            }
        });

        //Have Code Button
        mHaveCodeTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens code entry without sending a new SMS, and shows the resend link so the
                // user can go back to the send form.
                mConfirmCodeLayout.setVisibility(View.VISIBLE);
                mSendSMSLayout.setVisibility(View.GONE);
                mResendLayout.setVisibility(View.VISIBLE);
                mHaveCodeLayout.setVisibility(View.GONE);
            }
        });

        //Sending code Listener
        mSendSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the tapped button's window token, so the next step
                // isn't hidden under it.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Moves to the confirm step before the request has an answer, so if sending fails
                // the user stays on code entry and only sees the error Snackbar.
                mConfirmCodeLayout.setVisibility(View.VISIBLE);
                mSendSMSLayout.setVisibility(View.GONE);
                mResendLayout.setVisibility(View.VISIBLE);
                mHaveCodeLayout.setVisibility(View.GONE);

                // The number is passed exactly as typed and the country code goes in a separate
                // argument.
                AuthyController.sendSMS(
                        mPhoneNumberText.getText().toString(),
                        mCountryCodeText.getSelectedCountryCode(),
                        new AuthyController.onSentSMSListener() {
                            @Override
                            public void onSuccess() {
                                // The callback can arrive after the fragment is detached, when
                                // getActivity() is null, so it returns without touching the UI.
                                // The Snackbar is posted to the UI thread because views are
                                // changed only there.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(rootView, R.string.verification_phone_sms_message_send, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(final String message) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server message is appended directly after the
                                        // error_occurred text, with no separator added here.
                                        Snackbar.make(rootView, getString(R.string.error_occurred) + message, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
            }
        });

        //Confirm code listener
        mConfirmCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // While the request runs, only the progress step is shown.
                mConfirmCodeLayout.setVisibility(View.GONE);
                mSendSMSLayout.setVisibility(View.GONE);
                mHaveCodeLayout.setVisibility(View.GONE);
                mResendLayout.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.VISIBLE);

                // Arguments go in the order token, number, country code, all read from the fields
                // at tap time.
                AuthyController.verifyCode(
                        mTokenNumberText.getText().toString(),
                        mPhoneNumberText.getText().toString(),
                        mCountryCodeText.getSelectedCountryCode(),
                        new AuthyController.onVerifyCodeListener() {
                            @Override
                            public void onSuccess() {
                                //Updating data locally and online
                                final User user = ApplicationDataController.getInstance().getLocalUser();
                                // The earlier flag is saved so that a failed server update can put
                                // it back.
                                final boolean wasPhoneVerified = user.isPhoneVerified();
                                // The shared local user object is changed in place before the
                                // update call, and that same object is what gets sent to the
                                // server.
                                user.setCountryCode(mCountryCodeText.getSelectedCountryCode());
                                user.setPhoneNumber(mPhoneNumberText.getText().toString());
                                user.setPhoneVerified(true);

                                UserController.update(user, new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User user) {
                                        // The local copy is replaced with the user the server
                                        // returned. Two analytics events are then logged that
                                        // differ only in their last argument.
                                        ApplicationDataController.getInstance().updateLocalUser(user);
                                        MainApp.getInstance().logFirebaseAnalyticsEvent("phone", "Phone", "verificaciones", "Verifications");
                                        MainApp.getInstance().logFirebaseAnalyticsEvent("phone", "Phone", "verificaciones", "");

                                        // The local data and analytics are updated even when the
                                        // fragment is detached; only the screen update is skipped.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressLayout.setVisibility(View.GONE);
                                                mVerifiedLayout.setVisibility(View.VISIBLE);
                                                mResendLayout.setVisibility(View.VISIBLE);
                                                mVerifiedText.setText(R.string.verification_phone_number_verified);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onGetUserError(final String error) {
                                        // Only the verified flag is restored; the country code and
                                        // number written above stay on the user object.
                                        user.setPhoneVerified(wasPhoneVerified);
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressLayout.setVisibility(View.GONE);
                                                // Code entry comes back so the user can retry. The
                                                // resend link stays hidden, as it was set before the
                                                // request.
                                                mConfirmCodeLayout.setVisibility(View.VISIBLE);
                                                Snackbar.make(rootView, getString(R.string.error_occurred) + error, Snackbar.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                // The code was refused: the confirm step comes back to try again.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The not-verified string is used as the Snackbar message,
                                        // while the send and resend steps stay hidden.
                                        mProgressLayout.setVisibility(View.GONE);
                                        mConfirmCodeLayout.setVisibility(View.VISIBLE);
                                        Snackbar.make(rootView, R.string.verification_phone_not_verified, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                );
            }
        });

        return rootView;
    }

}
