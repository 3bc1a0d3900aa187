/*
 * Tests CalcActivity, opened from the menu of the timeline. The screen shows the exchange rate of
 * the picked pair with its date, and fills the needed amount from the offered amount. Its
 * create-offer button stores the pair as a transaction and moves on to DealsActivity. It shows an
 * error for an empty form or a pair that is already stored, and sends guests to the login instead.
 * Spinner choices are made through pick and the timeline through timeLine, both from
 * DealsActivityTest.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.zenmelor.app.ui.activities.DealsActivityTest.pick;
import static com.zenmelor.app.ui.activities.DealsActivityTest.timeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calculator: the rate of two currencies, the amount it gives, and a deal made from the pair. */
public class CalcActivityTest extends AppTestCase {

    /**
     * Compared word for word with the text the screen shows.
     */
    private static final String DUPLICATE = "Already exist a deal with the provide information.";

    /** The calculator, from the menu of a drawer screen. */
    private static CalcActivity calculator(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_calc);
        return next(screen, CalcActivity.class);
    }

    private static void amount(CalcActivity calc, String amount) {
        ((EditText) calc.findViewById(R.id.edit_offer_amount)).setText(amount);
        idle();
    }

    private static String needed(CalcActivity calc) {
        return ((EditText) calc.findViewById(R.id.edit_need_amount)).getText().toString();
    }

    private static void createOffer(CalcActivity calc) {
        calc.findViewById(R.id.btn_create_offer).performClick();
        idle();
    }

    @Test
    public void showsTheRateItsDateAndTheAmountItGives() throws Exception {
        CalcActivity calc = calculator(timeLine());
        pick(calc, R.id.offerSpinner, "USD");
        pick(calc, R.id.needSpinner, "COP");
        List<String> texts = texts(calc);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("$ 4,000.00 Colombian Peso per US Dollar", "Monday, January 1")));
        // an empty amount counts as 0
        assertEquals("0.00", needed(calc));
        amount(calc, "2.5");
        // 2.5 × 4,000 gives 10000.00, formatted with two decimals and no grouping.
        assertEquals("10000.00", needed(calc));
    }

    @Test
    public void theRateReadsFromTheStrongerCurrencyAndPayPalTakesTheDollars() throws Exception {
        CalcActivity calc = calculator(timeLine());
        pick(calc, R.id.offerSpinner, "COP");
        pick(calc, R.id.needSpinner, "USD");
        // 8000 COP at 4,000 per US Dollar gives 2.00, and the rate is still read per dollar.
        amount(calc, "8000");
        assertTrue(texts(calc).contains("$ 4,000.00 Colombian Peso per US Dollar"));
        assertEquals("2.00", needed(calc));

        pick(calc, R.id.offerSpinner, "PYP");
        pick(calc, R.id.needSpinner, "COP");
        assertTrue(texts(calc).contains("$ 4,000.00 Colombian Peso per PayPal Dollar"));
        // The amount field still holds 8000, so 8000 × 4,000 gives 32000000.00.
        assertEquals("32000000.00", needed(calc));
        // A lone "." counts as 0.
        amount(calc, ".");
        assertEquals("0.00", needed(calc));

        ((Spinner) calc.findViewById(R.id.needSpinner)).setSelection(0);
        idle();
        assertEquals(View.GONE, calc.findViewById(R.id.rateCard).getVisibility());
    }

    @Test
    public void createOfferSavesThePairAsADeal() throws Exception {
        CalcActivity calc = calculator(timeLine());
        pick(calc, R.id.offerSpinner, "USD");
        pick(calc, R.id.needSpinner, "COP");
        createOffer(calc);
        waitFor(calc::isFinishing);
        // Each checked value is a plain code: status PE, then the offered and needed isos.
        Map<?, ?> deal = (Map<?, ?>) ((Map<?, ?>) stored("transactions")).values().iterator().next();
        assertEquals(Arrays.asList("PE", "USD", "COP"),
                Arrays.asList(deal.get("status"), deal.get("currencyOffered"), deal.get("currencyNedeed")));
        next(calc, DealsActivity.class);
    }

    @Test
    public void createOfferShowsEachCheckThenTakesAnotherPair() throws Exception {
        // This timeline starts with a USD>COP deal stored, so picking that pair again is a
        // duplicate.
        CalcActivity calc = calculator(timeLine("USD>COP"));
        createOffer(calc);
        // With no currencies picked, only the empty-form error shows.
        assertTrue(texts(calc).contains(calc.getString(R.string.offer_empty_form_error)));

        pick(calc, R.id.offerSpinner, "USD");
        pick(calc, R.id.needSpinner, "COP");
        createOffer(calc);
        assertTrue(texts(calc).contains(DUPLICATE));
        // The duplicate attempt stores nothing, so one transaction remains.
        assertEquals(1, ((Map<?, ?>) stored("transactions")).size());

        // Changing only the needed currency to EUR makes a new pair, which is saved and ends the
        // screen.
        pick(calc, R.id.needSpinner, "EUR");
        createOffer(calc);
        waitFor(calc::isFinishing);
        assertEquals(2, ((Map<?, ?>) stored("transactions")).size());
        next(calc, DealsActivity.class);
    }

    @Test
    public void aGuestIsSentToTheLogin() throws Exception {
        // A guest lands on the login; closing it leads on to the timeline.
        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        login.findViewById(R.id.img_btn_close).performClick();
        CalcActivity calc = calculator(next(login, TimeLineActivity.class));
        pick(calc, R.id.offerSpinner, "USD");
        pick(calc, R.id.needSpinner, "COP");
        createOffer(calc);
        // For a guest the screen finishes at once, with no waiting, and nothing is stored.
        assertTrue(calc.isFinishing());
        next(calc, LoginInitActivity.class);
        assertEquals(null, stored("transactions"));
    }
}
