/*
 * Collects the cardholder's billing details, checks them, and then creates a PayU subscription for
 * the local user. On verify, a user who already has a PayU client id goes straight to
 * createSubscription; otherwise a client is created first, its id is saved on the user through
 * UserController.update, and the subscription starts only once that update returns.
 * createSubscription adds the form values to the card object held by PayUController, whose number,
 * expiry and type CreditCardVerificationActivity set before opening this screen. When the
 * subscription succeeds, the user is marked paid-verified, updated on the server and stored
 * locally, and the activity finishes with RESULT_OK for its caller.
 */
package com.zenmelor.app.ui.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.braintreepayments.cardform.view.MobileNumberEditText;
import com.braintreepayments.cardform.view.PostalCodeEditText;
import com.rilixtech.CountryCodePicker;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.PayUPlan;
import com.zenmelor.app.model.User;

public class CreditCardInfoVerificationActivity extends AppCompatActivity
{
    private PayUPlan payUPlan;
    private EditText nameEditText;
    private EditText documentEditText;
    private Button verifyButton;
    private EditText addressLine1EditText;
    private EditText addressLine2EditText;
    private EditText addressLine3EditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private PostalCodeEditText postalCodeEditText;
    private MobileNumberEditText phoneNumberEditText;
    private CountryCodePicker countryCodePicker;

    /**
     * Local user read in onCreate; the PayU client id, subscription id and paid flag are set on
     * this object before each update call.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_info_verification);

        verifyButton = (Button) findViewById(R.id.verifyButton);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only because setSupportActionBar ran first, so
        // these two steps must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both values come from the shared ApplicationDataController, so this screen sees whatever
        // the earlier screens stored there.
        payUPlan = ApplicationDataController.getInstance().getPayUPlan();
        user = ApplicationDataController.getInstance().getLocalUser();

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        documentEditText = (EditText) findViewById(R.id.documentEditText);
        addressLine1EditText = (EditText) findViewById(R.id.addressLine1EditText);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        stateEditText = (EditText) findViewById(R.id.stateEditText);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodePicker);
        postalCodeEditText = (PostalCodeEditText) findViewById(R.id.postalCodeEditText);
        phoneNumberEditText = (MobileNumberEditText) findViewById(R.id.phoneNumberEditText);

        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is sent to PayU unless every field passes validData.
                if(validData())
                {
                    // A null or empty client id means no PayU client exists yet, so one is created
                    // before subscribing.
                    if (user.getPayuClientId() != null && !user.getPayuClientId().isEmpty())
                    {
                        createSubscription();
                    }
                    else
                    {
                        PayUController.getInstance().createClient(new PayUController.CreateClientListener()
                        {
                            @Override
                            public void onCreateClient(String clientId)
                            {
                                // The id is set on the in-memory user first so the update call
                                // stores it on the server.
                                user.setPayuClientId(clientId);

                                UserController.update(user, new UserController.onGetUserListener()
                                {
                                    @Override
                                    public void onGetUserEvent(User user)
                                    {
                                        // The local copy is replaced with the user the server
                                        // returns, and only then does the subscription start, so
                                        // it runs only after the client id is saved.
                                        ApplicationDataController.getInstance().updateLocalUser(user);

                                        createSubscription();
                                    }

                                    @Override
                                    public void onGetUserError(String error)
                                    {

                                    }
                                });
                            }

                            @Override
                            public void onCreateClientError(String error)
                            {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Checks the fields in screen order and stops at the first failure, so only one message shows
     * at a time; for example, an empty name plus a short document reports just the name. Returns
     * true only when every check passes.
     */
    private boolean validData()
    {
        boolean result = false;

        if(nameEditText.getText().toString().isEmpty())
        {
            // Every message is anchored to nameEditText, whichever field failed.
            Snackbar.make(nameEditText, getString(R.string.get_verified_error_name), Snackbar.LENGTH_LONG).show();
        }
        else if(documentEditText.getText().length() < 5)
        {
            // Reached when the document has fewer than 5 characters, e.g. "1234" fails and "12345"
            // passes; the raw text length is used, so spaces count.
            Snackbar.make(nameEditText, getString(R.string.get_verified_error_document), Snackbar.LENGTH_LONG).show();
        }
        else if(addressLine1EditText.getText().toString().isEmpty())
        {
            Snackbar.make(nameEditText, getString(R.string.get_verified_error_address), Snackbar.LENGTH_LONG).show();
        }
        else if(cityEditText.getText().toString().isEmpty())
        {
            Snackbar.make(nameEditText, getString(R.string.get_verified_error_city), Snackbar.LENGTH_LONG).show();
        }
        else if(stateEditText.getText().toString().isEmpty())
        {
            Snackbar.make(nameEditText, getString(R.string.get_verified_error_state), Snackbar.LENGTH_LONG).show();
        }
        else if(!postalCodeEditText.isValid())
        {
            // Postal code and phone validity are decided by the card-form widgets, which also
            // supply the error text shown.
            Snackbar.make(nameEditText, postalCodeEditText.getErrorMessage(), Snackbar.LENGTH_LONG).show();
        }
        else if(!phoneNumberEditText.isValid())
        {
            Snackbar.make(nameEditText, phoneNumberEditText.getErrorMessage(), Snackbar.LENGTH_LONG).show();
        }
        else
        {
            result = true;
        }

        return  result;
    }

    /**
     * Adds the billing fields to the shared card from PayUController, then submits that same
     * object; the country is the picker's name code and the phone comes from getMobileNumber.
     */
    private void createSubscription()
    {
        PayUController.getInstance().getCurrentCreditCard().setName(nameEditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setDocument(documentEditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setLine1(addressLine1EditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setCity(cityEditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setState(stateEditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setCountry(countryCodePicker.getSelectedCountryNameCode());
        PayUController.getInstance().getCurrentCreditCard().setPostalCode(postalCodeEditText.getText().toString());
        PayUController.getInstance().getCurrentCreditCard().setPhone(phoneNumberEditText.getMobileNumber());

        PayUController.getInstance().createSubscription(PayUController.getInstance().getCurrentCreditCard(), new PayUController.CreateSubscriptionListener()
        {
            @Override
            public void onCreateSubscription(String subscriptionId)
            {
                // Subscription id and paid flag are set before the update so the server record
                // holds both.
                user.setPayuSubscriptionId(subscriptionId);
                user.setPaidVerified(true);

                UserController.update(user, new UserController.onGetUserListener()
                {
                    @Override
                    public void onGetUserEvent(User user)
                    {
                        // The local user is refreshed from the server's copy before finishing, so
                        // later screens read the verified state.
                        ApplicationDataController.getInstance().updateLocalUser(user);

                        finishSuccessfully();
                    }

                    @Override
                    public void onGetUserError(String error)
                    {

                    }
                });
            }

            @Override
            public void onCreateSubscriptionError(String error)
            {
                // On failure the PayU error text is shown and the activity stays open, so the user
                // can press verify again.
                Snackbar.make(nameEditText, error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void finishSuccessfully()
    {
        // RESULT_OK is what CreditCardVerificationActivity waits for in order to close as well.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
