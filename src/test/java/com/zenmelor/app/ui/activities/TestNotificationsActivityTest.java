/*
 * Robolectric test of the screen whose buttons post sample push notifications. Each notification
 * is looked up in the shadow notification manager under the id key.hashCode(), so every kind has a
 * fixed id. After six taps only four notifications exist, so a second tap on a button updates that
 * kind's notification instead of adding one.
 */
package com.zenmelor.app.ui.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TestNotificationsActivityTest extends AppTestCase {

    @Test
    public void eachButtonPostsItsSampleAndATapAgainUpdatesIt() throws Exception {
        TestNotificationsActivity screen = start(TestNotificationsActivity.class);
        // One tap on each of the four buttons posts the first sample of each kind, where the
        // sender is Bobby 1.
        for (int id : new int[]{R.id.testZeepRequest, R.id.testZeepAccepted, R.id.testChatMessage, R.id.testRatingMessage}) {
            screen.findViewById(id).performClick();
        }
        assertShows("zeep_request", screen.getString(R.string.push_received_title), screen.getString(R.string.push_received_text, "Bobby 1"));
        assertShows("zeep_accepted", screen.getString(R.string.push_accepted_title), screen.getString(R.string.push_accepted_text, "Bobby 1"));
        assertShows("chat_message", screen.getString(R.string.push_chat_title, "Bobby"), "Este es el mensaje # 1 lala la lala");
        assertShows("zeep_rating", screen.getString(R.string.push_rating_title, "Bobby 1"), screen.getString(R.string.push_rating_text, "Bobby 1"));
        // The rating notification's content intent opens InboxActivity.
        assertEquals(InboxActivity.class.getName(),
                shadowOf(notification("zeep_rating").contentIntent).getSavedIntent().getComponent().getClassName());

        // Second taps switch request and chat to their grouped forms: the request gets the group
        // text and number 2, the chat gets the group title and two text lines.
        screen.findViewById(R.id.testZeepRequest).performClick();
        screen.findViewById(R.id.testChatMessage).performClick();
        assertShows("zeep_request", screen.getString(R.string.push_received_title), screen.getString(R.string.push_group_received_text));
        assertEquals(2, notification("zeep_request").number);
        assertShows("chat_message", screen.getString(R.string.push_chat_group_title), "Este es el mensaje # 2 lala la lala");
        assertEquals(2, notification("chat_message").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // Four notifications still: the repeated taps updated the existing ones in place.
        assertEquals(4, shadowOf(manager()).size());
    }

    private static void assertShows(String key, String title, String text) {
        Notification notification = notification(key);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static Notification notification(String key) {
        // Looks up the notification posted under the id key.hashCode().
        return shadowOf(manager()).getNotification(key.hashCode());
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
