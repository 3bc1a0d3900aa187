/*
 * Shows whether the local user has paid verification and manages the PayU subscription behind it.
 * onCreate reads isPaidVerified, fetches plan data before wiring the verify button, and gives the
 * cancel button a confirmation dialog. onResume re-reads the flag and calls setVerifiedUser, which
 * switches the header and layouts between the two states. For verified users it also requests
 * subscription and bill data from PayU, and their callbacks fill in dates, card, amount and state
 * through runOnUiThread. Unverified users reach CreditCardVerificationActivity through the verify
 * button, and a RESULT_OK return refreshes the screen.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.PayUPlan;
import com.zenmelor.app.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaidVerificationActivity extends AppCompatActivity {

    /**
     * Matches the result from CreditCardVerificationActivity in onActivityResult.
     */
    private static int PAID_VERIFICATION_REQUEST_CODE = 6001;

    private LinearLayout getVerifiedReasonsLayout;
    private LinearLayout userVerifiedDescriptionLayout;
    private Button verifyButton;
    private Button cancelButton;

    // User
    private User user;
    /**
     * Read in onCreate and onResume and replaced after each successful user update; every button
     * handler and setVerifiedUser branch on it.
     */
    private Boolean verifiedUser;

    /**
     * Display values filled by PayU callbacks; they are fields so the UI-thread runnables can read
     * them.
     */
    private String cardType = "";
    private String cardNumber = "";
    private String currentPeriodStart = "";
    private String currentPeriodEnd = "";
    private String amount = "";
    private String paymentState = "";

    /**
     * Set when setVerifiedUser starts the PayU requests and cleared only after the card details
     * are shown, so repeated resumes do not start the requests again. If a lookup fails before
     * that point it stays true, and later calls skip the verified-branch setup.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_verification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getVerifiedReasonsLayout = (LinearLayout) findViewById(R.id.getVerifiedReasonsLayout);
        userVerifiedDescriptionLayout = (LinearLayout) findViewById(R.id.userVerifiedDescriptionLayout);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        cancelButton = (Button) findViewById(R.id.cancelSubscriptionButton);

        // Set before getPlanData returns, so setupVerifyButton already has a value when the
        // callback runs.
        verifiedUser = ApplicationDataController.getInstance().getLocalUser().isPaidVerified();

        // The verify button gets its click handler only after plan data arrives. If the request
        // fails, the button has no handler.
        PayUController.getInstance().getPlanData(new PayUController.GetPlanDataListener() {
            @Override
            public void onGetPlanData(JSONObject response) {
                ApplicationDataController.getInstance().setPayUPlan(new PayUPlan(response));
                setupVerifyButton();
            }

            @Override
            public void onGetPlanDataError(String error) {

            }
        });

        cancelButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaidVerificationActivity.this, R.style.AlertDialogCustom);
            builder.setMessage(R.string.cancel_subscription_dialog_message)
                    .setTitle(R.string.cancel_subscription_dialog_title);
            builder.setPositiveButton(R.string.cancel_subscription_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (verifiedUser) {
                        // Cancels by the subscription id stored on the local user. On success the
                        // paid flag is cleared and sent through UserController.update, and the
                        // user returned by the server then replaces the local copy and redraws the
                        // screen.
                        PayUController.getInstance().cancelSubscription(ApplicationDataController.getInstance().getLocalUser().getPayuSubscriptionId(), new PayUController.CancelSubscriptionListener() {
                            @Override
                            public void onCancelSubscription(JSONObject response) {
                                // Deactivate User
                                User userlocal = ApplicationDataController.getInstance().getLocalUser();
                                userlocal.setPaidVerified(false);
                                UserController.update(userlocal, new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User user) {
                                        ApplicationDataController.getInstance().updateLocalUser(user);
                                        verifiedUser = user.isPaidVerified();
                                        setVerifiedUser();
                                    }

                                    @Override
                                    public void onGetUserError(String error) {

                                    }
                                });
                            }

                            @Override
                            public void onCancelSubscriptionError(String error) {

                            }
                        });
                    }
                }
            });
            // The negative button does nothing beyond dismissing the dialog.
            builder.setNegativeButton(R.string.cancel_subscription_dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so a change made elsewhere, such as in the card verification
        // flow, shows up here.
        verifiedUser = ApplicationDataController.getInstance().getLocalUser().isPaidVerified();
        setVerifiedUser();
    }

    private void setupVerifyButton() {
        // Posted to the main thread so the visibility change is made there, whichever thread
        // delivers the plan data.
        PaidVerificationActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                verifyButton.setVisibility(verifiedUser ? View.GONE : View.VISIBLE);
            }
        });
        verifyButton.setOnClickListener(view -> {
            // A verified user is deactivated locally and on the server, with no PayU call. An
            // unverified user goes to card verification for a result.
            if (verifiedUser) {
                // Deactivate User
                User user = ApplicationDataController.getInstance().getLocalUser();
                user.setPaidVerified(false);
                UserController.update(user, new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(User user) {
                        ApplicationDataController.getInstance().updateLocalUser(user);
                        verifiedUser = user.isPaidVerified();
                        setVerifiedUser();
                    }

                    @Override
                    public void onGetUserError(String error) {

                    }
                });
            } else {
                Intent intent = new Intent(getBaseContext(), CreditCardVerificationActivity.class);
                startActivityForResult(intent, PAID_VERIFICATION_REQUEST_CODE);
            }
        });
    }

    /**
     * The verified branch changes the header and layouts and starts the PayU lookups only when no
     * load is running. The unverified branch runs on every call and also resets the subtitle.
     */
    private void setVerifiedUser() {
        if (verifiedUser) {
            cancelButton.setVisibility(View.VISIBLE);
            if (!loading) {

                loading = true;

                ImageView headerImageView = (ImageView) findViewById(R.id.header_badge);
                headerImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.verified_badge));

                TextView titleTextView = (TextView) findViewById(R.id.header_title);
                titleTextView.setText(getString(R.string.user_verified_title));

                // Two independent requests that may finish in either order: the subscription gives
                // the dates and card token, and the bill gives the amount and state.
                PayUController.getInstance().getSubscription(ApplicationDataController.getInstance().getLocalUser().getPayuSubscriptionId(), new PayUController.GetSubscriptionListener() {
                    @Override
                    public void onGetSubscription(JSONObject response) {
                        setSubscripionData(response);
                    }

                    @Override
                    public void onGetSubscriptionError(String error) {
                    }
                });

                PayUController.getInstance().getBill(ApplicationDataController.getInstance().getLocalUser().getPayuSubscriptionId(), new PayUController.GetBillListener() {
                    @Override
                    public void onGetBill(JSONObject response) {
                        setSubscriptionData(response);
                    }

                    @Override
                    public void onGetBillError(String error) {

                    }
                });

                // The text is changed while the button is hidden; cancellation in this state goes
                // through cancelButton.
                verifyButton.setText(getString(R.string.button_cancel_subscription));
                verifyButton.setVisibility(View.GONE);
                userVerifiedDescriptionLayout.setVisibility(View.VISIBLE);
                getVerifiedReasonsLayout.setVisibility(View.GONE);
            }
        } else {
            cancelButton.setVisibility(View.GONE);

            ImageView headerImageView = (ImageView) findViewById(R.id.header_badge);
            headerImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.get_verified_badge));

            TextView titleTextView = (TextView) findViewById(R.id.header_title);
            titleTextView.setText(getString(R.string.get_verified_title));

            TextView subtitleTextView = (TextView) findViewById(R.id.header_subtitle);
            subtitleTextView.setText(this.getString(R.string.get_verified_subtitle));

            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setText(getString(R.string.button_verify_me));
            userVerifiedDescriptionLayout.setVisibility(View.GONE);
            getVerifiedReasonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setSubscripionData(JSONObject response) {
        // The period fields are epoch milliseconds, shown as dd-MM-yyyy. A missing field throws
        // JSONException, which is printed and skips the card lookup and the date display.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        try {
            currentPeriodStart = dateFormatter.format(new Date(response.getLong("currentPeriodStart")));
            currentPeriodEnd = dateFormatter.format(new Date(response.getLong("currentPeriodEnd")));
            String creditCardToken = response.getString("creditCardToken");
            // The card lookup is chained on the token from this response, so the card fields fill
            // in only after the subscription succeeds.
            PayUController.getInstance().getCreditCard(creditCardToken, new PayUController.GetCreditCardListener() {
                @Override
                public void onGetCreditCard(JSONObject response) {
                    try {
                        cardNumber = response.getString("number");
                        cardType = response.getString("type");
                        PaidVerificationActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.cardTypeTextView)).setText(cardType);
                                ((TextView) findViewById(R.id.cardNumberTextView)).setText(cardNumber);
                                // The only place loading is cleared, so a new verified-state load
                                // can start only after card details are on screen.
                                loading = false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onGetCreditCardError(String error) {

                }
            });

            // The dates may appear before the card details, which arrive through the nested
            // callback.
            PaidVerificationActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) findViewById(R.id.planStartTextView)).setText(currentPeriodStart);
                    ((TextView) findViewById(R.id.planEndTextView)).setText(currentPeriodEnd);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSubscriptionData(JSONObject response) {

        try {
            // Only the last entry of recurringBillList is shown; a missing list throws
            // JSONException and nothing is displayed.
            JSONArray billList = response.getJSONArray("recurringBillList");
            JSONObject currentBill = getLastBillItem(billList);
            if (currentBill != null) {
                // Formed as currency, a space, then Double.toString of the amount; for example
                // "USD" and 10 give "USD 10.0".
                amount = currentBill.getString("currency") + " " + Double.toString(currentBill.getDouble("amount"));
                paymentState = currentBill.getString("state");
                PaidVerificationActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) findViewById(R.id.amountTextView)).setText(amount);
                        ((TextView) findViewById(R.id.paymentStateTextView)).setText(paymentState);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last element, or null. For an empty array the index is -1, so getJSONObject
     * throws JSONException, which is caught, and null makes setSubscriptionData skip the display.
     */
    private JSONObject getLastBillItem(JSONArray billList) {
        JSONObject jsonObject = null;
        int lastIndex = 0;
        try {
            lastIndex = billList.length() - 1;
            jsonObject = billList.getJSONObject(lastIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for this request code refreshes; any other result leaves the screen as it
        // is.
        if (requestCode == PAID_VERIFICATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Re-reads the paid flag and redraws through the same path as a normal resume.
                onResume();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up is handled like Back, returning to the previous screen.
            onBackPressed();
            handled = true;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }
}
