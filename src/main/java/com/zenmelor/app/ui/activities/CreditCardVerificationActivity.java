/*
 * First step of card verification: shows the plan price, takes card number, expiry and CVV through
 * a Braintree CardForm, and highlights the detected card brand. When the form is valid, verify
 * puts a new PayUCreditCard in PayUController with those values and opens
 * CreditCardInfoVerificationActivity for a result. If that screen returns RESULT_OK, this one also
 * finishes with RESULT_OK, so both screens close together; any other result leaves this screen
 * open.
 */
package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.model.PayUCreditCard;
import com.zenmelor.app.model.PayUPlan;
import com.zenmelor.app.model.User;

public class CreditCardVerificationActivity extends AppCompatActivity implements CardEditText.OnCardTypeChangedListener
{
    /**
     * Request code for the billing-details screen; onActivityResult matches it to recognise that
     * screen's answer.
     */
    private static int CREDIT_CARD_INFO_REQUEST_CODE = 6001;

    private SupportedCardTypesView mSupportedCardTypesView;

    private PayUPlan payUPlan;
    private User user;

    /**
     * Brands shown as accepted; the full list is shown again whenever no brand is detected in the
     * typed number.
     */
    private static final CardType[] SUPPORTED_CARD_TYPES = { CardType.VISA, CardType.MASTERCARD, CardType.AMEX, CardType.DINERS_CLUB};
    private CardForm cardForm;
    private Button verifyButton;
    /**
     * Last brand reported by onCardTypeChanged; it stays null until the first callback, in which
     * case the card type is stored as "".
     */
    private CardType cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_verification);

        verifyButton = (Button) findViewById(R.id.verifyButton);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSupportedCardTypesView = (SupportedCardTypesView) findViewById(R.id.supported_card_types);
        mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);

        payUPlan = ApplicationDataController.getInstance().getPayUPlan();

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        // Price text is the plan value followed by its currency, e.g. value 9.99 and currency
        // "USD" give "9.99 USD" inside the label string.
        subtitle.setText(getString(R.string.get_verified_price_label,payUPlan.getPlanValue().toString() + " " + payUPlan.getPlanCurrency()));

        user = ApplicationDataController.getInstance().getLocalUser();

        cardForm = (CardForm) findViewById(R.id.card_form);
        // Number, expiry and CVV are required here; postal code and mobile number are not
        // requested because the next screen collects them. Number and CVV are masked.
        cardForm.cardRequired(true).expirationRequired(true).cvvRequired(true).postalCodeRequired(false).mobileNumberRequired(false).actionLabel(getString(R.string.button_continue)).maskCardNumber(true).maskCvv(true).setup(this);
        cardForm.setOnCardTypeChangedListener(this);

        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cardForm.isValid())
                {
                    // A new card object replaces any earlier one, so values from a previous
                    // attempt are not reused.
                    PayUController.getInstance().setCurrentCreditCard(new PayUCreditCard());
                    PayUController.getInstance().getCurrentCreditCard().setNumber(cardForm.getCardNumber());
                    PayUController.getInstance().getCurrentCreditCard().setExpMonth(cardForm.getExpirationMonth());
                    PayUController.getInstance().getCurrentCreditCard().setExpYear(cardForm.getExpirationYear());
                    PayUController.getInstance().getCurrentCreditCard().setType(cardType != null ? cardType.toString() : "");

                    startActivityForResult(new Intent(getBaseContext(), CreditCardInfoVerificationActivity.class), CREDIT_CARD_INFO_REQUEST_CODE);
                }
                else
                {
                    // validate marks the invalid fields on the form so the user can see what to
                    // correct.
                    cardForm.validate();
                }
            }
        });
    }

    @Override
    public void onCardTypeChanged(CardType cardType)
    {
        this.cardType = cardType;

        // EMPTY means no brand was detected, so all supported brands are listed; otherwise only
        // the detected brand is shown as selected.
        if (cardType == CardType.EMPTY)
        {
            mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
        }
        else
        {
            mSupportedCardTypesView.setSelected(new CardType[]{cardType});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The scan menu item is added only when card scanning is available on this device.
        if (cardForm.isCardScanningAvailable())
        {
            getMenuInflater().inflate(R.menu.card_io, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defaults to true as handled; only unknown items are passed to the superclass.
        boolean result = true;

        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.card_io_item)
        {
            cardForm.scanCard(this);
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, and a cancelled billing screen keeps this one open.
        if(requestCode == CREDIT_CARD_INFO_REQUEST_CODE)
        {
            if(resultCode == RESULT_OK)
            {
                finishSuccessfully();
            }
        }
    }

    private void finishSuccessfully()
    {
        setResult(RESULT_OK);
        finish();
    }
}
