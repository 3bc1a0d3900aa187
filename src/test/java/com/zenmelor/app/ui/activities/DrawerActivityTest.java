/*
 * Tests the navigation drawer of the main screens. timeLine() from the deals tests signs Ana in
 * first. open() starts a fresh deals screen for each item, taps the item, returns the screen
 * started and checks that the drawer screen finished. Other tests check the header, the items
 * shown in each mode, the switch between offer and remittance mode, and the inbox badge once a
 * zeep arrives.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;

import static com.zenmelor.app.ui.activities.DealsActivityTest.timeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of the main screens: its header, its items, the mode switch and the inbox badge. */
public class DrawerActivityTest extends AppTestCase {

    private static NavigationView drawer(Activity screen) {
        return screen.findViewById(R.id.nav_view);
    }

    /** Taps the item on a fresh "my deals" screen: the screen it opens, and whether the drawer screen closed. */
    private static <T extends Activity> T open(int item, Class<T> screen) throws Exception {
        // A fresh screen is needed each time, because every item tap finishes the screen it was
        // tapped on.
        DealsActivity deals = start(DealsActivity.class);
        drawer(deals).getMenu().performIdentifierAction(item, 0);
        T opened = next(deals, screen);
        assertTrue(deals.isFinishing());
        return opened;
    }

    @Test
    public void theHeaderShowsTheUserAndItsAvatarOpensTheProfile() throws Exception {
        TimeLineActivity timeLine = timeLine();
        NavigationView drawer = drawer(timeLine);
        assertEquals("Ana", ((TextView) drawer.getHeaderView(0).findViewById(R.id.local_user_name)).getText().toString());
        assertEquals("ana@example.com", ((TextView) drawer.getHeaderView(0).findViewById(R.id.local_user_email)).getText().toString());
        ImageView avatar = drawer.getHeaderView(0).findViewById(R.id.imageView);
        // With no picture of her own, the user gets the default avatar.
        assertEquals(R.drawable.ic_default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        avatar.performClick();
        next(timeLine, ProfileActivity.class);
        assertTrue(timeLine.isFinishing());
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        // In offer mode, deals is shown while remittances and login are hidden.
        timeLine();
        Menu menu = drawer(start(DealsActivity.class)).getMenu();
        assertTrue(menu.findItem(R.id.nav_deals).isVisible());
        assertFalse(menu.findItem(R.id.nav_remittances).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());

        open(R.id.nav_search, TimeLineActivity.class);
        open(R.id.nav_profile, ProfileActivity.class);
        open(R.id.nav_deals, DealsActivity.class);
        open(R.id.nav_inbox, InboxActivity.class);
    }

    @Test
    public void theModeSwitchOpensTheOtherTimeline() throws Exception {
        timeLine();
        // The switch starts the remittance timeline with the CHANGE_PROFILE extra and puts the app
        // in remittance mode, where the remittances item shows.
        TimeLineRemittanceActivity remittances = open(R.id.nav_use_remittance, TimeLineRemittanceActivity.class);
        assertTrue(remittances.getIntent().getBooleanExtra(DrawerActivity.CHANGE_PROFILE, false));
        assertTrue(MainApp.getInstance().isUsingLikeRemittance());
        assertTrue(drawer(remittances).getMenu().findItem(R.id.nav_remittances).isVisible());

        // The offer item switches back to the deal timeline and clears the mode.
        drawer(remittances).getMenu().performIdentifierAction(R.id.nav_use_offer, 0);
        next(remittances, TimeLineActivity.class);
        assertFalse(MainApp.getInstance().isUsingLikeRemittance());
    }

    @Test
    public void theInboxBadgeCountsTheZeepsReceived() throws Exception {
        TimeLineActivity timeLine = timeLine("USD>COP");
        ApplicationDataController data = ApplicationDataController.getInstance();
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        // Bea sends a zeep on Ana's first deal, so the inbox has one received zeep.
        InboxActivityTest.zeep(bea, deal(bea, "COP", "USD", 4.61, -74.07), data.getLocalUser().getId(), data.getDeals().get(0).getId());
        TextView badge = (TextView) drawer(timeLine).getMenu().findItem(R.id.nav_inbox).getActionView();
        // The badge updates asynchronously to "1".
        waitFor(() -> badge.getText().toString().equals("1"));
        Toolbar toolbar = timeLine.findViewById(R.id.toolbar);
        // A pending zeep also switches the toolbar's navigation icon to the alert icon.
        assertEquals(R.drawable.ic_menu_alert, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }
}
