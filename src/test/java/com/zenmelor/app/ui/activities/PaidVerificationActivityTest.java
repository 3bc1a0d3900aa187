/*
 * Drives the paid account verification flow under Robolectric. It goes from a drawer item to the
 * plan screen, then the card form, then the billing form, and checks the texts shown and what ends
 * up under users/<id> in the database. Helpers build on each other: anasPhone signs Ana in, sets
 * the ana field and launches the app; openFromTheDrawer opens the plan screen; billingDetails goes
 * on through a valid card. Tests that read stored user nodes must call anasPhone first, because
 * only it sets ana. The last test checks PayUPlan's JSON parsing directly.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.model.PayUPlan;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PaidVerificationActivityTest extends AppTestCase {

    private String ana;

    /** Ana's phone, started as Android starts it: PayU is visible by the remote config. */
    private Activity anasPhone() throws Exception {
        // Sets the field the stored-node assertions build their paths from.
        ana = signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        phoneOf(ana);
        // The screen launch returns is used as the timeline, since the tests read its navigation
        // drawer.
        return launch();
    }

    private static PaidVerificationActivity openFromTheDrawer(Activity screen, int item) throws Exception {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        PaidVerificationActivity paid = next(screen, PaidVerificationActivity.class);
        // The verify button gets its listener only after some asynchronous work. A click before
        // that point would do nothing, so the helper waits for the listener.
        waitFor(() -> paid.findViewById(R.id.verifyButton).hasOnClickListeners());
        return paid;
    }

    private static CreditCardInfoVerificationActivity billingDetails(Activity screen) throws Exception {
        PaidVerificationActivity paid = openFromTheDrawer(screen, R.id.nav_get_verified);
        paid.findViewById(R.id.verifyButton).performClick();
        CreditCardVerificationActivity card = next(paid, CreditCardVerificationActivity.class);
        // 4111111111111111 is the well-known Visa test number that passes the Luhn check. The
        // expiration and CVV are values the form accepts, so the click goes on to the billing
        // form.
        type(card, R.id.bt_card_form_card_number, "4111111111111111");
        type(card, R.id.bt_card_form_expiration, "1230");
        type(card, R.id.bt_card_form_cvv, "123");
        card.findViewById(R.id.verifyButton).performClick();
        return next(card, CreditCardInfoVerificationActivity.class);
    }

    /**
     * setText changes the field directly without key events, which is enough for the form's checks
     * on submit.
     */
    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theDrawerOffersTheVerificationWithThePlansPrice() throws Exception {
        Activity timeline = anasPhone();
        Menu drawer = ((NavigationView) timeline.findViewById(R.id.nav_view)).getMenu();
        // For a user who is not yet verified, only the offer to get verified is visible in the
        // drawer.
        assertTrue(drawer.findItem(R.id.nav_get_verified).isVisible());
        assertFalse(drawer.findItem(R.id.nav_user_verified).isVisible());

        PaidVerificationActivity paid = openFromTheDrawer(timeline, R.id.nav_get_verified);
        assertTrue(texts(paid).containsAll(Arrays.asList("Verifica tu cuenta", "Los usuarios verificados generan más confianza", "Verificarme")));
        paid.findViewById(R.id.verifyButton).performClick();
        CreditCardVerificationActivity card = next(paid, CreditCardVerificationActivity.class);
        assertTrue(texts(card).contains("Precio: 15000 COP al mes"));
    }

    @Test
    public void anInvalidCardShowsTheFormsErrorsAndAValidOneGoesOnToTheBilling() throws Exception {
        PaidVerificationActivity paid = openFromTheDrawer(anasPhone(), R.id.nav_get_verified);
        paid.findViewById(R.id.verifyButton).performClick();
        CreditCardVerificationActivity card = next(paid, CreditCardVerificationActivity.class);
        // Changing the last digit breaks the Luhn check. Expiration and CVV are left empty, so all
        // three errors must show after one click.
        type(card, R.id.bt_card_form_card_number, "4111111111111112");
        card.findViewById(R.id.verifyButton).performClick();
        assertTrue(texts(card).toString(), texts(card).containsAll(Arrays.asList("Card number is invalid",
                "Expiration date is required", "CVV is required")));

        type(card, R.id.bt_card_form_card_number, "4111111111111111");
        type(card, R.id.bt_card_form_expiration, "1230");
        type(card, R.id.bt_card_form_cvv, "123");
        card.findViewById(R.id.verifyButton).performClick();
        CreditCardInfoVerificationActivity info = next(card, CreditCardInfoVerificationActivity.class);
        // The billing form shows the country dialing prefix for Colombia.
        assertTrue(texts(info).contains("CO +57"));
    }

    @Test
    public void aDeclinedPaymentShowsTheErrorAndTheUserStaysUnverified() throws Exception {
        CreditCardInfoVerificationActivity info = billingDetails(anasPhone());
        type(info, R.id.nameEditText, "Ana Perez");
        type(info, R.id.documentEditText, "1020304050");
        type(info, R.id.addressLine1EditText, "Calle 1 # 2-3");
        type(info, R.id.cityEditText, "Bogota");
        type(info, R.id.stateEditText, "Cundinamarca");
        type(info, R.id.postalCodeEditText, "110111");
        type(info, R.id.phoneNumberEditText, "3001234567");
        info.findViewById(R.id.verifyButton).performClick();

        // The decline arrives asynchronously. The screen stays open so the user can retry.
        waitFor(() -> texts(info).contains("The payment was declined"));
        assertFalse(info.isFinishing());
        // The PayU client id is stored even though the charge failed, while paidVerified is false
        // and no subscription id is written.
        assertNotNull(stored("users/" + ana + "/payuClientId"));
        assertEquals(false, stored("users/" + ana + "/paidVerified"));
        assertNull(stored("users/" + ana + "/payuSubscriptionId"));
    }

    @Test
    public void aPaidUserSeesTheSubscriptionTheLastBillAndTheCardAndCanCancel() throws Exception {
        anasPhone();
        paidVerification();
        // After the account is made paid, the app is launched again, so the drawer is built from
        // the updated user.
        phoneOf(ana);
        Activity timeline = launch();
        assertTrue(((NavigationView) timeline.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_user_verified).isVisible());

        PaidVerificationActivity paid = openFromTheDrawer(timeline, R.id.nav_user_verified);
        waitFor(() -> texts(paid).contains("VISA"));
        // The subscription period runs from today to one month ahead. Both ends are formatted as
        // dd-MM-yyyy in the default locale to match the screen.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // The card shows only its first six and last four digits.
        assertTrue(texts(paid).toString(), texts(paid).containsAll(Arrays.asList("Tu cuenta está verificada", "VISA",
                "411111******1111", day.format(new Date()), day.format(end.getTime()), "COP 15000.0", "PAID")));

        paid.findViewById(R.id.cancelSubscriptionButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancellation is done once paidVerified reads false. idle then lets the screen redraw
        // as unverified.
        waitFor(() -> Boolean.FALSE.equals(stored("users/" + ana + "/paidVerified")));
        idle();
        assertTrue(texts(paid).containsAll(Arrays.asList("Verifica tu cuenta", "Verificarme")));
        assertFalse(paid.findViewById(R.id.cancelSubscriptionButton).isShown());
    }

    @Test
    public void theBillingFormChecksEachFieldInTurn() throws Exception {
        CreditCardInfoVerificationActivity info = billingDetails(anasPhone());
        // Each step names a field, the value to type and the error expected before typing it.
        // Submitting shows the error of the first field that fails. For example, step two expects
        // the document error on an empty field and types "1234". Step three still expects the
        // document error, because four digits are rejected, and types "12345". Step four then
        // moves on to the address.
        List<Object[]> steps = Arrays.asList(
                new Object[]{R.id.nameEditText, "Ana Perez", "Escribe el nombre del titular"},
                new Object[]{R.id.documentEditText, "1234", "Escribe tu número de documento"},
                new Object[]{R.id.documentEditText, "12345", "Escribe tu número de documento"},
                new Object[]{R.id.addressLine1EditText, "Calle 1", "Escribe tu dirección"},
                new Object[]{R.id.cityEditText, "Bogota", "Escribe tu ciudad"},
                new Object[]{R.id.stateEditText, "Cundinamarca", "Escribe tu departamento o estado"},
                new Object[]{R.id.postalCodeEditText, "110111", info.getString(R.string.bt_postal_code_required)},
                new Object[]{R.id.phoneNumberEditText, "3001234567", info.getString(R.string.bt_mobile_number_required)});
        // The loop ends by typing the phone number without another click, so the form is never
        // submitted with every field valid.
        for (Object[] step : steps) {
            info.findViewById(R.id.verifyButton).performClick();
            idle();
            assertTrue(step[2] + " in " + texts(info), texts(info).contains((String) step[2]));
            type(info, (Integer) step[0], (String) step[1]);
        }
        // nothing went to PayU on the way
        assertNull(stored("users/" + ana + "/payuClientId"));
    }

    @Test
    public void thePlanIsReadFromItsPlanValue() throws Exception {
        // org.json accepts the unquoted keys and single quotes. The plan's value and currency come
        // from the PLAN_VALUE entry of additionalValues.
        PayUPlan plan = new PayUPlan(new JSONObject("{planCode: 'zenmelor-verified', id: 'p1', interval: 'MONTH', additionalValues: ["
                + "{name: 'PLAN_TAX', value: 0, currency: 'COP'}, {name: 'PLAN_VALUE', value: 15000.9, currency: 'COP'}]}"));
        // The list holds Integer 15000, so getPlanValue must return 15000 for 15000.9, dropping
        // the fraction.
        assertEquals(Arrays.asList("zenmelor-verified", "p1", "MONTH", 15000, "COP"),
                Arrays.asList(plan.getPlanCode(), plan.getId(), plan.getInterval(), plan.getPlanValue(), plan.getPlanCurrency()));

        // a reply without the plan's values keeps what came before them
        PayUPlan partial = new PayUPlan(new JSONObject("{planCode: 'zenmelor-verified', id: 'p1', interval: 'MONTH'}"));
        assertEquals("MONTH", partial.getInterval());
        assertNull(partial.getPlanValue());
    }
}
