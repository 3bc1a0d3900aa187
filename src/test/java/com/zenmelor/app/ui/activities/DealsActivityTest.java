/*
 * Tests the "my deals" screen. timeLine() signs Ana in, opens the timeline through MainActivity
 * and creates her deals, then waits until the data controller holds them all. myDeals() opens the
 * deals screen from the drawer. rows() and tap() read only the list's laid-out children, which is
 * why the tall h900dp screen is configured. pick() picks a currency from a searchable spinner's
 * dialog and throws if none matches. These helpers are public for use by other screens' tests.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My deals: the list under its header, edit, delete, the FAB and its limit, and a card's tap. */
@Config(qualifiers = "h900dp")
public class DealsActivityTest extends AppTestCase {

    /** Ana, signed in, on the timeline, with these deals of hers ("USD>COP": offers USD, needs COP). */
    public static TimeLineActivity timeLine(String... pairs) throws Exception {
        String ana = signedInUser("ana@example.com", "Ana", 4.60, -74.08);
        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);
        // "USD>COP" splits into characters 0 to 2 as the offered code and everything after ">" as
        // the needed one, so each code must be three letters.
        for (String pair : pairs) deal(ana, pair.substring(0, 3), pair.substring(4), 4.60, -74.08);
        // Deals are created asynchronously. The wait ends only once the controller holds exactly
        // as many as were requested.
        waitFor(() -> ApplicationDataController.getInstance().getDeals().size() == pairs.length);
        return timeLine;
    }

    /** The same, then "my deals" from the drawer. */
    public static DealsActivity myDeals(String... pairs) throws Exception {
        TimeLineActivity timeLine = timeLine(pairs);
        ((NavigationView) timeLine.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_deals, 0);
        return next(timeLine, DealsActivity.class);
    }

    public static RecyclerView list(DealsActivity deals) {
        // The deal list is the first child of linearLayout.
        return (RecyclerView) ((ViewGroup) deals.findViewById(R.id.linearLayout)).getChildAt(0);
    }

    /** The deal rows as the user reads them, "USD>COP" each. */
    public static List<String> rows(DealsActivity deals) {
        // idle() lets pending binds finish before rows are read.
        idle();
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(deals);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView offered = list.getChildAt(i).findViewById(R.id.offeredCurrencyIso);
            // The header row has no offered-currency view, so it is skipped.
            if (offered != null) {
                rows.add(offered.getText() + ">" + ((TextView) list.getChildAt(i).findViewById(R.id.neededCurrencyIso)).getText());
            }
        }
        return rows;
    }

    /** Taps a button of the deal row at index i (0 = the first deal, under the header). */
    public static void tap(DealsActivity deals, int i, int button) {
        idle();
        // Child 0 is the header, so deal i is child i + 1.
        list(deals).getChildAt(i + 1).findViewById(button).performClick();
        idle();
    }

    /** Taps the searchable spinner and picks, in its dialog, the row that reads so or starts with that code ("COP - Colombian Peso"). */
    public static void pick(Activity activity, int spinner, String text) {
        activity.findViewById(spinner).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = list.getAdapter().getItem(i).toString();
            // A row matches if it equals the text or starts with it plus " - ". For example, "MXN"
            // matches a row that starts with "MXN - ".
            if (row.equals(text) || row.startsWith(text + " - ")) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // No row matched, so the test fails and names the text.
        throw new AssertionError(text + " is not offered");
    }

    public static String dealId(int i) {
        // Deal i is the one at that index of the controller's deal list.
        return ApplicationDataController.getInstance().getDeals().get(i).getId();
    }

    @Test
    public void listsMyPendingDealsUnderTheHeader() throws Exception {
        // Bea's deal exists, but it is not Ana's, so it must not appear in the list.
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        deal(bea, "COP", "USD", 4.61, -74.07);
        DealsActivity deals = myDeals("USD>COP", "EUR>COP");
        assertTrue(texts(deals).contains(deals.getString(R.string.deals_label_text)));
        assertEquals(Arrays.asList("USD>COP", "EUR>COP"), rows(deals));
    }

    @Test
    public void editOpensTheFormOnTheDealAndSavesTheNewPair() throws Exception {
        DealsActivity deals = myDeals("USD>COP", "EUR>COP");
        String id = dealId(0);
        tap(deals, 0, R.id.editDealButton);
        OfferActivity offer = next(deals, OfferActivity.class);
        // The form receives the deal's id as "TransactionId" and shows its current pair.
        assertEquals(id, offer.getIntent().getStringExtra("TransactionId"));
        assertTrue(texts(offer).containsAll(Arrays.asList("USD - US Dollar", "COP - Colombian Peso")));

        pick(offer, R.id.needSpinner, "MXN");
        offer.findViewById(R.id.fab).performClick();
        waitFor(offer::isFinishing);
        // Saving keeps the deal's id. The stored needed currency (key spelled "currencyNedeed")
        // becomes MXN, and specificKey is rebuilt from offered then needed.
        assertEquals("MXN", stored("transactions/" + id + "/currencyNedeed"));
        assertEquals("PE_USD_MXN", stored("transactions/" + id + "/specificKey"));
        // Back on the deals screen, the edited deal keeps its place at the top.
        assertEquals(Arrays.asList("USD>MXN", "EUR>COP"), rows(next(offer, DealsActivity.class)));
    }

    @Test
    public void deleteCancelsTheDealAndRemovesItsRow() throws Exception {
        DealsActivity deals = myDeals("USD>COP", "EUR>COP");
        String first = dealId(0);
        String second = dealId(1);
        tap(deals, 0, R.id.deleteDealButton);
        // Deleting sets the deal's status to "CA" and removes its row.
        assertEquals("CA", stored("transactions/" + first + "/status"));
        assertEquals(Arrays.asList("EUR>COP"), rows(deals));

        // the row that moved up deletes its own deal
        tap(deals, 0, R.id.deleteDealButton);
        assertEquals("CA", stored("transactions/" + second + "/status"));
        assertEquals(Arrays.asList(), rows(deals));
        // The controller's list empties along with the screen.
        assertEquals(0, ApplicationDataController.getInstance().getDeals().size());
    }

    @Test
    public void theFabStopsAtThreeDeals() throws Exception {
        DealsActivity deals = myDeals("USD>COP", "EUR>COP", "MXN>COP");
        // Earlier starts are cleared, so the null check below sees only what the FAB started.
        shadowOf(deals).clearNextStartedActivities();
        deals.findViewById(R.id.fab).performClick();
        idle();
        // With three deals, the FAB shows the limit message and opens no form.
        assertTrue(texts(deals).contains(deals.getString(R.string.max_number_of_deals_label)));
        assertNull(shadowOf(deals).getNextStartedActivity());
    }

    @Test
    public void tappingACardOpensTheTimeline() throws Exception {
        DealsActivity deals = myDeals("USD>COP");
        // The card of a row is tapped like any of its buttons.
        tap(deals, 0, R.id.internalCard);
        next(deals, TimeLineActivity.class);
    }
}
