/*
 * Drives the remittance timeline end to end on top of AppTestCase: each test signs a user in,
 * seeds remittances into the backing database, launches the app and reads the screens it lands on.
 * The mode flag kept in MainApp decides which timeline a launch opens, so tests that need
 * remittances set it first through anaInRemittanceMode. The tests cover switching modes from the
 * drawer and keeping that choice across a restart, the list of other users' remittances ordered by
 * distance, the empty state, the drawer's items in this mode, and the daily limit that a watched
 * video lifts.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TimeLineRemittanceActivityTest extends AppTestCase {

    /**
     * Runs the drawer item's action directly, without opening the drawer. It then idles so the
     * activity it starts is recorded before the caller looks for it with next.
     */
    static void tapDrawerItem(Activity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Ana's phone, in remittance mode. */
    private String anaInRemittanceMode() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        phoneOf(ana);
        MainApp.getInstance().setUsingLikeRemittance(true);
        return ana;
    }

    @Test
    public void theDrawersSwitchKeepsTheModeAndOpensItsTimeline() throws Exception {
        // The mode flag is left at its default here, so the first launch opens the offers
        // timeline.
        signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        Activity offers = launch();
        assertEquals(TimeLineActivity.class, offers.getClass());

        tapDrawerItem(offers, R.id.nav_use_remittance);
        TimeLineRemittanceActivity remittances = next(offers, TimeLineRemittanceActivity.class);
        assertTrue(texts(remittances).contains("Ahora usas Zenmelor para remesas"));

        // a later start routes to the mode that was kept
        restartApp();
        Activity again = launch();
        assertEquals(TimeLineRemittanceActivity.class, again.getClass());

        tapDrawerItem(again, R.id.nav_use_offer);
        TimeLineActivity back = next(again, TimeLineActivity.class);
        assertTrue(texts(back).contains("Ahora usas Zenmelor para cambiar divisas"));
        // Switching back changes more than the screen: it also clears the flag in MainApp.
        assertFalse(MainApp.getInstance().isUsingLikeRemittance());
    }

    @Test
    public void theTimelineShowsTheOtherUsersRemittancesNearestFirst() throws Exception {
        String ana = anaInRemittanceMode();
        // Ana's own remittance is not listed: the expected list below holds only Bea's and Carl's.
        remittance(ana, "COL", "COP", "ESP", "EUR", 4.65, -74.05);
        String carl = otherUser("Carl Diaz", 4.70, -74.05);
        String bea = otherUser("Bea Ruiz", 4.66, -74.05);
        remittance(carl, "USA", "USD", "MEX", "MXN", 4.70, -74.05);
        remittance(bea, "ESP", "EUR", "COL", "COP", 4.66, -74.05);

        Activity timeline = launch();
        RecyclerView list = timeline.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            for (int field : new int[]{R.id.offerUserName, R.id.txtOriginCountry, R.id.offeredCurrencyIso, R.id.txtShippingCountry,
                    R.id.neededCurrencyIso, R.id.offerDistance}) {
                rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(field)).getText().toString());
            }
        }
        // All longitudes match, so distance follows latitude alone. Bea is 0.01 degree from Ana,
        // about 111.2 km × 0.01 = 1.11 Km, and Carl is 0.05 degree away, 5.56 Km, so Bea comes
        // first. Names end with a space, and ISO codes show as country names.
        assertEquals(Arrays.asList("Bea Ruiz ", "Spain", "EUR", "Colombia", "COP", "1.11 Km",
                "Carl Diaz ", "United States", "USD", "Mexico", "MXN", "5.56 Km"), rows);

        // while the search of another screen is still out, a pull shows what the app holds and stops the spinner
        ApplicationDataController.getInstance().LOADINGREMITTANCES = true;
        pull(timeline);
        // The pull must end at once rather than wait for the outstanding load, and the two rows
        // stay.
        assertFalse(((SwipeRefreshLayout) timeline.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutOwnRemittancesTheEmptyStateOffersToCreateOne() throws Exception {
        anaInRemittanceMode();
        // Bea's remittance exists, yet Ana has none of her own, and that brings up the empty state
        // with its create button.
        remittance(otherUser("Bea Ruiz", 4.66, -74.05), "ESP", "EUR", "COL", "COP", 4.66, -74.05);

        Activity timeline = launch();
        waitFor(() -> timeline.findViewById(R.id.createRemittanceButton).isShown());
        assertTrue(texts(timeline).contains("No hay remesas por ahora"));
        timeline.findViewById(R.id.createRemittanceButton).performClick();
        next(timeline, RemittanceActivity.class);
    }

    @Test
    public void theDrawerFollowsTheMode() throws Exception {
        anaInRemittanceMode();
        Activity timeline = launch();
        Menu drawer = ((NavigationView) timeline.findViewById(R.id.nav_view)).getMenu();
        // In remittance mode the drawer shows the remittances entry and hides the deals one.
        assertTrue(drawer.findItem(R.id.nav_remittances).isVisible());
        assertFalse(drawer.findItem(R.id.nav_deals).isVisible());

        // The inbox's search item leads back to this timeline, not to the offers one.
        tapDrawerItem(timeline, R.id.nav_inbox);
        InboxRemittancesActivity inbox = next(timeline, InboxRemittancesActivity.class);
        tapDrawerItem(inbox, R.id.nav_search);
        next(inbox, TimeLineRemittanceActivity.class);
    }

    @Test
    public void aWatchedVideoUnlocksTheRowsAfterTheFirst25ForTheDay() throws Exception {
        String ana = anaInRemittanceMode();
        remittance(ana, "COL", "COP", "ESP", "EUR", 4.65, -74.05);
        String bea = otherUser("Bea Ruiz", 4.66, -74.05);
        // This makes 31 remittances in all: Ana's, which is not listed, and 30 of Bea's, five more
        // than the 25 shown before the video.
        for (int i = 0; i < 30; i++) remittance(bea, "ESP", "EUR", "COL", "COP", 4.66, -74.05);
        // Android's clock (DateUtils') reads the same time as the app's own `new Date()`, as on a phone
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        Activity timeline = launch();
        RecyclerView list = timeline.findViewById(R.id.recyclerview);
        // 26 items are the first 25 rows plus the video row that gates the rest.
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        TimeLineActivityTest.watchTheVideo(timeline);
        // After the video, the gate row is gone and all 30 of Bea's rows show.
        assertEquals(30, list.getAdapter().getItemCount());

        // watched today: a refresh shows every remittance, the new one too, and brings no video row back
        remittance(bea, "ESP", "EUR", "COL", "COP", 4.66, -74.05);
        pull(timeline);
        waitFor(() -> list.getAdapter().getItemCount() == 31);
        // Every item is a card, so none of the 31 is a video row.
        assertEquals(31, TimeLineActivityTest.cards(timeline).size());
    }
}
