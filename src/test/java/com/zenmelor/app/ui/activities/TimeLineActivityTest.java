/*
 * Robolectric tests of the deals timeline, reached through MainActivity's routing, with location
 * permission granted or not and a fixed position from ShadowFusedLocationProviderClient. The
 * timeLine and loaded helpers start the screen and wait for TimeLineFragment to report its data
 * loaded. cards then reads every row into a string of user, currencies and distance by scrolling
 * each position into view, and skips rows without a user name. The filter helpers open the
 * FilterDialog found by its tag, move its pager to a tab and flip currency switches by their
 * labels.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.ShadowFusedLocationProviderClient;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.fragments.TimeLineFragment;
import com.zenmelor.app.ui.fragments.filter.FilterDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline of nearby deals (TimeLineActivity, TimeLineFragment, TimeLineAdapter), its currency filter and ads. */
public class TimeLineActivityTest extends AppTestCase {

    @Test
    public void theOtherUsersDealsShowNearestFirstAndAPullReloadsThem() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        phoneOf(ana);
        deal(ana, "COP", "USD", 4.60, -74.08);
        deal(otherUser("Bea Ruiz", 4.65, -74.05), "EUR", "COP", 4.65, -74.05);
        String cy = otherUser("Cy Diaz", 4.61, -74.08);
        deal(cy, "USD", "COP", 4.61, -74.08);

        TimeLineActivity timeLine = timeLine(true, true);
        // The user's own deal is left out, and the nearer deal comes first: 0.01 degree of
        // latitude is 1.11 Km, while an offset of 0.05 by 0.03 degrees gives about 6.48 Km.
        assertEquals(asList("Cy Diaz USD>COP 1.11 Km", "Bea Ruiz EUR>COP 6.48 Km"), cards(timeLine));
        // no ads: the remote config was not fetched on this start
        assertEquals(View.GONE, timeLine.findViewById(R.id.layoutAdView).getVisibility());

        // A second deal at 0.02 degrees, 2.22 Km, falls between the other two once the pull
        // reloads.
        deal(cy, "MXN", "COP", 4.62, -74.08);
        pull(timeLine);
        waitFor(() -> cards(timeLine).size() == 3);
        assertEquals("Cy Diaz MXN>COP 2.22 Km", cards(timeLine).get(1));

        // while the search of another screen is still out, a pull shows what the app holds and stops the spinner
        ApplicationDataController.getInstance().LOADINGOFFERS = true;
        pull(timeLine);
        assertFalse(((SwipeRefreshLayout) timeLine.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(3, cards(timeLine).size());
    }

    @Test
    public void withoutAFixThePlaceOfTheProfileIsUsedAndTheDialogAsksForLocation() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        deal(otherUser("Bea Ruiz", 4.65, -74.05), "EUR", "COP", 4.65, -74.05);

        // Permission is granted but there is no fix, so distances are measured from the profile's
        // own 4.60, -74.08 and the dialog asks for location.
        TimeLineActivity timeLine = timeLine(true, false);
        assertEquals(asList("Bea Ruiz EUR>COP 6.48 Km"), cards(timeLine));
        assertEquals("No location detected", dialogTitle());
    }

    @Test
    public void aGuestSeesTheDealsAroundThePhone() throws Exception {
        // No user signs in: the granted permission and the fix give the position, and closing the
        // login screen leads to the timeline as a guest.
        deal(otherUser("Bea Ruiz", 4.65, -74.05), "EUR", "COP", 4.65, -74.05);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationProviderClient.setFix(4.60, -74.08);

        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        login.findViewById(R.id.img_btn_close).performClick();
        TimeLineActivity timeLine = loaded(next(login, TimeLineActivity.class));
        assertEquals(asList("Bea Ruiz EUR>COP 6.48 Km"), cards(timeLine));
    }

    @Test
    public void aRefusedLocationShowsTheDialogWhoseOkStartsTheTimelineAgain() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);

        // the system's question, answered no
        shadowOf(timeLine).getNextStartedActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(timeLine).getLastRequestedPermission();
        timeLine.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("No location detected", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(timeLine, TimeLineActivity.class);
        // OK starts a new TimeLineActivity and finishes this one.
        assertTrue(timeLine.isFinishing());
    }

    @Test
    public void theFilterKeepsTheDealsOfferingTheChosenCurrencyAndLightsItsIcon() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        deal(otherUser("Bea Ruiz", 4.65, -74.05), "EUR", "COP", 4.65, -74.05);
        deal(otherUser("Cy Diaz", 4.61, -74.08), "USD", "COP", 4.61, -74.08);
        TimeLineActivity timeLine = timeLine(true, true);
        // With no filter active the toolbar shows the disabled filter icon.
        assertEquals(R.drawable.ic_action_filter_disable, filterIcon(timeLine));

        View offered = filterTab(timeLine, 0);
        ((TextView) offered.findViewById(R.id.edit_search)).setText("eur");
        waitFor(() -> rows(offered).equals(asList("Euro")));
        switchOf(offered, "Euro").performClick();
        okFilter(timeLine);

        // Only the deal offering EUR stays, and the icon switches to the enabled drawable.
        assertEquals(asList("Bea Ruiz EUR>COP 6.48 Km"), cards(timeLine));
        assertEquals(R.drawable.ic_action_filter_enable, filterIcon(timeLine));
    }

    @Test
    public void aDealPassesTheFilterOnlyWhenBothItsCurrenciesAreChosen() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.65, -74.05);
        deal(bea, "EUR", "COP", 4.65, -74.05);
        deal(bea, "EUR", "USD", 4.65, -74.05);
        deal(otherUser("Cy Diaz", 4.61, -74.08), "USD", "COP", 4.61, -74.08);
        TimeLineActivity timeLine = timeLine(true, true);

        // every currency offered ("all" switches on each row), only pesos needed
        View offered = filterTab(timeLine, 0);
        // The all row switches on every offered currency at once, which the checked Euro switch
        // confirms.
        switchOf(offered, timeLine.getString(R.string.filter_currency_all_currencies)).performClick();
        idle();
        assertTrue(((Switch) switchOf(offered, "Euro")).isChecked());
        switchOf(filterTab(timeLine, 1), "Colombian Peso").performClick();
        okFilter(timeLine);
        // The EUR>USD deal drops out because USD is not a chosen needed currency, while both deals
        // needing COP stay in distance order.
        assertEquals(asList("Cy Diaz USD>COP 1.11 Km", "Bea Ruiz EUR>COP 6.48 Km"), cards(timeLine));
    }

    @Test
    public void dealsOfUnknownDistanceComeLast() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.65, -74.05);
        String nowhere = deal(bea, "MXN", "COP", 4.65, -74.05);
        // With its geopoint removed this deal has no distance, so it sorts last and its card
        // carries no distance text.
        FirebaseDatabase.getInstance().getReference().child("transactions").child(nowhere).child("geopoint").removeValue();
        deal(bea, "EUR", "COP", 4.65, -74.05);
        deal(otherUser("Cy Diaz", 4.61, -74.08), "USD", "COP", 4.61, -74.08);

        TimeLineActivity timeLine = timeLine(true, true);
        assertEquals(asList("Cy Diaz USD>COP 1.11 Km", "Bea Ruiz EUR>COP 6.48 Km", "Bea Ruiz MXN>COP"), cards(timeLine));
    }

    @Test
    public void withAdsTheBannerShowsAndAWatchedVideoUnlocksTheRowsAfterTheFirst25ForTheDay() throws Exception {
        signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.65, -74.05);
        // Thirty deals, more than the first 25 rows shown before the video row.
        for (int i = 0; i < 30; i++) deal(bea, "EUR", "COP", 4.65, -74.05);
        // Android's clock (DateUtils') reads the same time as the app's own `new Date()`, as on a phone
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationProviderClient.setFix(4.60, -74.08);

        TimeLineActivity timeLine = loaded((TimeLineActivity) launch());
        assertEquals(View.VISIBLE, timeLine.findViewById(R.id.layoutAdView).getVisibility());
        RecyclerView list = timeLine.findViewById(R.id.recyclerview);
        // 25 deal rows plus the video row at position 25 make 26 items.
        assertEquals(26, list.getAdapter().getItemCount());
        watchTheVideo(timeLine);
        // After the video the video row is gone and all 30 deals are listed.
        assertEquals(30, list.getAdapter().getItemCount());

        // watched today: a refresh shows every deal, the new one too, and brings no video row back
        deal(bea, "USD", "COP", 4.65, -74.05);
        pull(timeLine);
        waitFor(() -> cards(timeLine).size() == 31);
        // 31 items: every deal and no video row, because the video was already watched today.
        assertEquals(31, list.getAdapter().getItemCount());
    }

    /* ---------------------------------------------------------------------------------------- */

    /** Ana's timeline, opened by the app's router, with the location allowed or not and the phone knowing where it is. */
    static TimeLineActivity timeLine(boolean allowed, boolean fix) throws Exception {
        // Permission and fix are set before MainActivity starts, so the timeline's first load
        // already sees them.
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (fix) ShadowFusedLocationProviderClient.setFix(4.60, -74.08);
        return loaded(next(start(MainActivity.class), TimeLineActivity.class));
    }

    static TimeLineActivity loaded(TimeLineActivity timeLine) throws Exception {
        // The fragment in timeLineView owns the list, and isDataLoaded turning true marks the end
        // of its load.
        TimeLineFragment list = (TimeLineFragment) timeLine.getSupportFragmentManager().findFragmentById(R.id.timeLineView);
        waitFor(list::isDataLoaded);
        idle();
        return timeLine;
    }

    /** The deals the timeline shows, top down as the list is scrolled: "user offered>needed distance". */
    static List<String> cards(Activity timeLine) {
        RecyclerView list = timeLine.findViewById(R.id.recyclerview);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds holders only for rows in view, so each position is scrolled to
            // and laid out before its holder is read.
            list.scrollToPosition(i);
            idle();
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows without offerUserName, such as the video row, are skipped.
            if (card.findViewById(R.id.offerUserName) == null) continue;
            // A hidden distance view, as for a deal with no geopoint, leaves the distance out of
            // the string.
            String distance = card.findViewById(R.id.offerDistance).getVisibility() == View.VISIBLE
                    ? " " + text(card, R.id.offerDistance) : "";
            cards.add(text(card, R.id.offerUserName).trim() + " " + text(card, R.id.offeredCurrencyIso) + ">"
                    + text(card, R.id.neededCurrencyIso) + distance);
        }
        // Scrolling back to the top lets later lookups by position find the first rows laid out.
        list.scrollToPosition(0);
        idle();
        return cards;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The 26th row offers the rewarded video: its "Ver video" plays it to the end. */
    static void watchTheVideo(Activity timeLine) {
        RecyclerView list = timeLine.findViewById(R.id.recyclerview);
        // Position 25 is the 26th row, right after the first 25 deals.
        list.scrollToPosition(25);
        idle();
        View video = list.findViewHolderForAdapterPosition(25).itemView;
        assertEquals(timeLine.getString(R.string.timeline_video_ad_title_text),
                ((TextView) video.findViewById(R.id.txt_title)).getText().toString());
        // Clicking the subtitle plays the video, after which the list holds every deal.
        video.findViewById(R.id.txt_subtitle).performClick();
        idle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from the appcompat alertTitle view of the latest dialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static int filterIcon(TimeLineActivity timeLine) {
        Toolbar toolbar = timeLine.findViewById(R.id.toolbar);
        // getCreatedFromResId tells which drawable the menu icon came from, so the disabled and
        // enabled states can be compared by resource id.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId();
    }

    /** The filter menu item's dialog, on the tab of the offered (0) or the needed (1) currencies. */
    private static View filterTab(TimeLineActivity timeLine, int tab) {
        FilterDialog filter = (FilterDialog) timeLine.getSupportFragmentManager().findFragmentByTag("PopupFilter");
        // The dialog is opened from the menu only if none is found under the PopupFilter tag, so
        // calls for both tabs reuse one dialog.
        if (filter == null) {
            shadowOf(timeLine).clickMenuItem(R.id.action_filter);
            idle();
            filter = (FilterDialog) timeLine.getSupportFragmentManager().findFragmentByTag("PopupFilter");
        }
        ((android.support.v4.view.ViewPager) filter.getDialog().findViewById(R.id.filter_viewpager)).setCurrentItem(tab);
        idle();
        // The child fragment's index matches the tab: 0 is offered, 1 is needed.
        return filter.getChildFragmentManager().getFragments().get(tab).getView();
    }

    private static List<String> rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so the list holds the rows on screen, not every
        // currency in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), R.id.currency_name));
        return rows;
    }

    private static View switchOf(View tab, String currency) {
        RecyclerView list = tab.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.currency_name).equals(currency)) {
                return list.getChildAt(i).findViewById(R.id.currency_switch);
            }
        }
        // A currency not on screen fails the test and reports the rows that are.
        throw new AssertionError(currency + " not in " + rows(tab));
    }

    private static void okFilter(TimeLineActivity timeLine) {
        FilterDialog filter = (FilterDialog) timeLine.getSupportFragmentManager().findFragmentByTag("PopupFilter");
        // OK applies the chosen switches to the timeline and its filter icon.
        filter.getDialog().findViewById(R.id.btn_filter_ok).performClick();
        idle();
    }
}
