/*
 * Tests sharing from the deals list. With the storage permission granted, a deal's share button
 * opens ShareOfferDialog with that deal's currencies. The dialog's own share button then closes it
 * and starts a chooser for a send intent that carries a link and an image. Without the permission,
 * a snackbar appears instead of the dialog.
 */
package com.zenmelor.app.ui.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.ui.activities.DealsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.zenmelor.app.ui.activities.DealsActivityTest.dealId;
import static com.zenmelor.app.ui.activities.DealsActivityTest.myDeals;
import static com.zenmelor.app.ui.activities.DealsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a deal from my deals: its card and its link go to the system's share sheet. */
@Config(qualifiers = "h900dp")
public class ShareOfferDialogTest extends AppTestCase {

    @Test
    public void sharesTheDealsCardWithItsLink() throws Exception {
        // The permission is granted before any tap, since without it no dialog opens, as the
        // second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DealsActivity deals = myDeals("USD>COP", "EUR>COP");
        // Row 1 is the second deal, EUR>COP, so the dialog shows EUR offered and COP needed.
        tap(deals, 1, R.id.shareDealButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareOfferDialog);
        assertEquals("EUR", ((TextView) dialog.findViewById(R.id.offeredCurrencyIso)).getText().toString());
        assertEquals("COP", ((TextView) dialog.findViewById(R.id.neededCurrencyIso)).getText().toString());

        dialog.findViewById(R.id.shareButton).performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(deals).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a link whose link parameter carries the offer's own URL, with the
        // deal's id as that URL's id parameter.
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        Uri offer = Uri.parse(link.getQueryParameter("link"));
        assertEquals("www.shop.example/offer", offer.getHost() + offer.getPath());
        assertEquals(dealId(1), offer.getQueryParameter("id"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The card image is shared as a content URI rather than a file path.
        assertEquals("content", image.getScheme());
    }

    @Test
    public void withoutTheStoragePermissionASnackbarSaysSo() throws Exception {
        // No permission is granted here, so tapping share shows the error text instead.
        DealsActivity deals = myDeals("USD>COP");
        tap(deals, 0, R.id.shareDealButton);
        assertTrue(texts(deals).contains(deals.getString(R.string.error_permissions)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareOfferDialog);
    }
}
