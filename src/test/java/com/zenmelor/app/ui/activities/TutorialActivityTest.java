/*
 * Checks the first-run tutorial: six slides, PayU already set up while it shows, and Done leading
 * through MainActivity to the login. Once Done has been pressed, a later start of the tutorial
 * finishes at once and hands over to MainActivity.
 */
package com.zenmelor.app.ui.activities;

import android.support.v4.view.ViewPager;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.PayUController;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialActivityTest extends AppTestCase {

    @Test
    public void firstRunShowsTheSlidesAndDoneLeadsToTheLogin() throws Exception {
        TutorialActivity tutorial = start(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        // the remote config fetch has set up PayU from the server's values
        assertTrue(PayUController.getInstance().GetVisible());

        // Item 5 is the last of the six slides, where Done is pressed.
        pager.setCurrentItem(5);
        idle();
        tutorial.findViewById(R.id.done).performClick();
        idle();

        MainActivity main = next(tutorial, MainActivity.class);
        // No user is signed in, so MainActivity sends the user on to the login screen.
        LoginInitActivity login = next(main, LoginInitActivity.class);
        assertTrue(texts(login).toString(), login.findViewById(R.id.signInButton).isShown());
    }

    @Test
    public void laterRunsSkipTheSlides() throws Exception {
        // Finishing the slides once is what makes the next start skip them.
        TutorialActivity first = start(TutorialActivity.class);
        ((ViewPager) first.findViewById(R.id.view_pager)).setCurrentItem(5);
        idle();
        first.findViewById(R.id.done).performClick();
        idle();
        next(first, MainActivity.class);

        // it finishes in onCreate, so Android goes no further with it
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
