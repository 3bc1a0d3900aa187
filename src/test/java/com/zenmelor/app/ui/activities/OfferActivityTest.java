/*
 * Tests OfferActivity, the form that creates or edits a deal, opened from the deals list or on a
 * first run. A save writes a record under transactions with status PE, the creator's id, both
 * currencies and a geopoint, then finishes the form and returns to the deals list, or to the
 * timeline on a first run. An empty form, or a pair that another of the user's deals already
 * holds, is refused with a message and nothing is stored, while an edited deal may keep its own
 * pair. The shared helpers come from DealsActivityTest, and the taller screen qualifier applies to
 * every test here.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import static com.zenmelor.app.ui.activities.DealsActivityTest.dealId;
import static com.zenmelor.app.ui.activities.DealsActivityTest.myDeals;
import static com.zenmelor.app.ui.activities.DealsActivityTest.pick;
import static com.zenmelor.app.ui.activities.DealsActivityTest.rows;
import static com.zenmelor.app.ui.activities.DealsActivityTest.tap;
import static com.zenmelor.app.ui.activities.DealsActivityTest.timeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Creating a deal: the form, where a save leads, and the checks on the pair. */
@Config(qualifiers = "h900dp")
public class OfferActivityTest extends AppTestCase {

    /**
     * The duplicate message is compared literally, so it must match the app's wording character
     * for character.
     */
    private static final String DUPLICATE = "Already exist a deal with the provide information.";

    private static int dealsStored() {
        // Counts the records under transactions; the cast throws if that node is missing.
        return ((Map<?, ?>) stored("transactions")).size();
    }

    @Test
    public void savesAPendingDealAndMyDealsListIt() throws Exception {
        DealsActivity deals = myDeals("USD>COP");
        deals.findViewById(R.id.fab).performClick();
        OfferActivity offer = next(deals, OfferActivity.class);
        pick(offer, R.id.offerSpinner, "EUR");
        pick(offer, R.id.needSpinner, "USD");
        // The rate line appears once both currencies are picked.
        assertTrue(texts(offer).contains("$ 1.09 US Dollar per Euro"));
        offer.findViewById(R.id.fab).performClick();
        waitFor(offer::isFinishing);

        // Index 1 matches the new deal's place after the existing one, as the rows checked below
        // show.
        String id = dealId(1);
        Map<?, ?> stored = (Map<?, ?>) stored("transactions/" + id);
        assertEquals("PE", stored.get("status"));
        assertEquals(ApplicationDataController.getInstance().getLocalUser().getId(), stored.get("createdBy"));
        assertEquals("EUR", stored.get("currencyOffered"));
        assertEquals("USD", stored.get("currencyNedeed"));
        assertEquals(geopoint(4.60, -74.08), stored.get("geopoint"));
        assertEquals(Arrays.asList("USD>COP", "EUR>USD"), rows(next(offer, DealsActivity.class)));
    }

    @Test
    public void formsClosedBeforeTheCatalogArrivesAreLeftAloneWhenItDoes() throws Exception {
        timeLine();
        // For each form, the app is restarted so the catalog loads again, and the screen is
        // created, started, stopped and destroyed before the load ends; the test passes when the
        // loading flag clears and nothing fails on the destroyed screen.
        for (Class<? extends Activity> form : Arrays.asList(OfferActivity.class, CalcActivity.class, RemittanceActivity.class)) {
            restartApp();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(form).create().start();
            screen.stop().destroy();
            waitFor(() -> !ApplicationDataController.getInstance().LOADING_INITIAL_DATA);
        }
    }

    @Test
    public void onAFirstRunTheTimelineFollows() throws Exception {
        timeLine();
        // The isFirstTime extra makes a save lead to the timeline instead of the deals list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class).putExtra("isFirstTime", true);
        OfferActivity offer = start(OfferActivity.class, intent);
        pick(offer, R.id.offerSpinner, "COP");
        pick(offer, R.id.needSpinner, "USD");
        offer.findViewById(R.id.fab).performClick();
        waitFor(offer::isFinishing);
        next(offer, TimeLineActivity.class);
    }

    @Test
    public void eachCheckShowsItsMessageAndSavesNothing() throws Exception {
        DealsActivity deals = myDeals("USD>COP");
        deals.findViewById(R.id.fab).performClick();
        OfferActivity offer = next(deals, OfferActivity.class);
        View fab = offer.findViewById(R.id.fab);
        // A save with nothing picked shows the empty-form error.
        fab.performClick();
        idle();
        assertTrue(texts(offer).contains(offer.getString(R.string.offer_empty_form_error)));
        // USD>COP is the pair of the one existing deal, so this save is refused: the FAB stays
        // enabled, the form stays open and the count stays at 1.
        pick(offer, R.id.offerSpinner, "USD");
        pick(offer, R.id.needSpinner, "COP");
        fab.performClick();
        idle();
        assertTrue(texts(offer).contains(DUPLICATE));
        assertTrue(fab.isEnabled());
        assertFalse(offer.isFinishing());
        assertEquals(1, dealsStored());
    }

    @Test
    public void anEditedDealMayKeepItsOwnPairButNotTakeAnothers() throws Exception {
        DealsActivity deals = myDeals("USD>COP", "EUR>COP");
        String id = dealId(1);
        // Row 1 is the EUR>COP deal, opened through its edit button.
        tap(deals, 1, R.id.editDealButton);
        OfferActivity offer = next(deals, OfferActivity.class);
        // Changing the offer to USD gives USD>COP, the other deal's pair, so the save is refused
        // and the record keeps EUR.
        pick(offer, R.id.offerSpinner, "USD");
        offer.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(texts(offer).contains(DUPLICATE));
        assertEquals("EUR", stored("transactions/" + id + "/currencyOffered"));

        // Back on its own pair the save passes; specificKey joins status and currencies with
        // underscores, PE_EUR_COP, and no record is added.
        pick(offer, R.id.offerSpinner, "EUR");
        offer.findViewById(R.id.fab).performClick();
        waitFor(offer::isFinishing);
        assertEquals("PE_EUR_COP", stored("transactions/" + id + "/specificKey"));
        assertEquals(2, dealsStored());
    }
}
