/*
 * Tests the screen shown when connectivity is lost. network() sets the shadow
 * ConnectivityManager's active network and then sends the connectivity broadcast. A drop makes the
 * inbox start ConnectionLostActivity, and "try now" finishes it only once a network is active
 * again. The second test drives each lifecycle by hand to check a repeated drop and the recovery
 * while the screen is already on top.
 */
package com.zenmelor.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionLostActivityTest extends AppTestCase {

    @Test
    public void losingTheNetworkOpensTheScreenAndTryNowClosesItOnceItIsBack() throws Exception {
        signedInUser("ana@example.com", "Ana", 4.60, -74.08);
        InboxActivity inbox = start(InboxActivity.class);

        // With no active network and the broadcast sent, the inbox starts the connection-lost
        // screen.
        network(false);
        ConnectionLostActivity lost = next(inbox, ConnectionLostActivity.class);
        assertTrue(texts(lost).toString(), texts(lost).contains(lost.getString(R.string.connection_lost_try_now)));

        lost.findViewById(R.id.buttonTryNow).performClick();
        // Tapping "try now" while still offline leaves the screen open.
        assertFalse(lost.isFinishing());

        network(true);
        lost.findViewById(R.id.buttonTryNow).performClick();
        assertTrue(lost.isFinishing());
    }

    @Test
    public void anotherDropKeepsTheScreenAndTheNetworkComingBackClosesIt() throws Exception {
        signedInUser("ana@example.com", "Ana", 4.60, -74.08);
        // Built with a controller, so that pause, resume and new intents can be driven step by
        // step.
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class).setup();
        network(false);
        // The lost screen is built from the intent the inbox started.
        ActivityController<ConnectionLostActivity> lost =
                Robolectric.buildActivity(ConnectionLostActivity.class, shadowOf(inbox.get()).getNextStartedActivity());
        // Pausing the inbox before setting up the lost screen puts the lost screen on top, as a
        // real start would.
        inbox.pause();
        lost.setup();

        // the screen is on top, so Android hands the new start to it (single top)
        network(false);
        Intent again = shadowOf(lost.get()).getNextStartedActivity();
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Delivers the repeated start to the existing screen, which must stay open because the
        // network is still down.
        lost.newIntent(again);
        assertFalse(lost.get().isFinishing());

        // a new instance opens and closes itself at once; then the first one, back on top, closes too
        network(true);
        // The recovery starts a fresh lost screen, which finishes itself at once.
        ConnectionLostActivity reopened = next(lost.get(), ConnectionLostActivity.class);
        assertTrue(reopened.isFinishing());
        // Pause then resume makes the first screen check the network again and close.
        lost.pause().resume();
        assertTrue(lost.get().isFinishing());
    }

    /** Connectivity changes as Android reports them: the active network, then the broadcast. */
    private static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi NetworkInfo stands for online. A null active network stands for
        // offline.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The state is set before the broadcast, so receivers read the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() delivers the broadcast and any activity start it causes.
        idle();
    }
}
