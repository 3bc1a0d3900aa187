/*
 * Tests opening an offer link built by DynamicLinkHelper.createOfferDynamicLink. The app is
 * started on MainActivity with the link as a VIEW intent, and MainActivity passes on to
 * TimeLineActivity. Before that, DynamicLinkHelper.pendingOfferID is set to the offer's id. Once
 * DynamicLinkHelper.loadedApp becomes true, the timeline opens OfferProfileActivity for that id.
 * The helpers chain these steps in order: offerLink builds the link, open starts the app from it,
 * and detail checks the extras the detail screen was given. pendingOfferID and loadedApp are
 * static, so they carry over from one opening to the next within a test.
 */
package com.zenmelor.app.helpers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.ui.activities.MainActivity;
import com.zenmelor.app.ui.activities.OfferProfileActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a shared offer's link: the app stores the offer's id, and the timeline leads to that offer. */
public class DynamicLinkHelperTest extends AppTestCase {

    private static String offerLink(String dealId) {
        // A one-element array lets the anonymous subscriber hand the URL out. offerLink returns
        // whatever link[0] holds when createOfferDynamicLink returns, so an error or a link
        // delivered later gives null.
        String[] link = {null};
        DynamicLinkHelper.createOfferDynamicLink(new DynamicLinkSubscriber() {
            @Override
            public void onDynamicLinkSuccess(String url) {
                link[0] = url;
            }

            @Override
            public void onDynamicLinkError() {
            }
        }, dealId, RuntimeEnvironment.getApplication());
        return link[0];
    }

    /** The app opened from the link, as Android opens it: MainActivity, then the timeline it leads to. */
    private static TimeLineActivity open(String link) throws Exception {
        // The link travels as the data of an ACTION_VIEW intent, the way the system hands a tapped
        // link to the app that claims it.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return next(main, TimeLineActivity.class);
    }

    /** The offer's detail screen that the timeline opened for the link. */
    private static OfferProfileActivity detail(TimeLineActivity timeLine, String dealId) throws Exception {
        OfferProfileActivity detail = next(timeLine, OfferProfileActivity.class);
        // "TransactionId" carries the offer id to the detail screen. The "pending_dynamic_link"
        // flag marks that the screen was opened by a link rather than picked from the timeline.
        assertEquals(dealId, detail.getIntent().getStringExtra("TransactionId"));
        assertTrue(detail.getIntent().getBooleanExtra("pending_dynamic_link", false));
        return detail;
    }

    @Test
    public void aSharedLinkLeadsToItsOffer() throws Exception {
        signedInUser("ana@example.com", "Ana", 4.60, -74.08);
        String offer = deal(otherUser("Bea Ruiz", 4.61, -74.07), "COP", "USD", 4.61, -74.07);
        // Fine location is granted before the app opens, so the timeline starts with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        TimeLineActivity timeLine = open(offerLink(offer));
        assertEquals(offer, DynamicLinkHelper.pendingOfferID);
        assertTrue(timeLine.getIntent().getBooleanExtra("pending_dynamic_link", false));
        // the offer opens once the timeline has loaded
        waitFor(() -> DynamicLinkHelper.loadedApp);
        OfferProfileActivity detail = detail(timeLine, offer);
        // The name is matched with its trailing space, as the detail screen's text holds it.
        waitFor(() -> texts(detail).containsAll(Arrays.asList("Bea Ruiz ", "COP", "USD")));
    }

    @Test
    public void theLinkOpensTheAppWithTheOffersIdAndALoadedAppOpensItAtOnce() throws Exception {
        signedInUser("ana@example.com", "Ana", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        String first = deal(bea, "COP", "USD", 4.61, -74.07);
        String second = deal(bea, "EUR", "USD", 4.61, -74.07);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        String link = offerLink(second);
        Uri uri = Uri.parse(link);
        // The generated link's host must equal the firebaseDynamicLink string resource; that host
        // is what the app's intent filter has to match.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firebaseDynamicLink), uri.getHost());
        // resolveActivity uses the manifest's intent filters, so this proves that a VIEW of the
        // link is routed to MainActivity.
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0);
        assertEquals(MainActivity.class.getName(), opener.activityInfo.name);

        // The first opening waits for loadedApp. The second opening below does not wait, which
        // shows that an already loaded app opens the offer at once.
        TimeLineActivity timeLine = open(offerLink(first));
        waitFor(() -> DynamicLinkHelper.loadedApp);
        detail(timeLine, first);

        detail(open(link), second);
        // pendingOfferID now holds the second offer, replacing the first.
        assertEquals(second, DynamicLinkHelper.pendingOfferID);
    }
}
