/*
 * Shares an offer image through the system chooser and builds Firebase Dynamic Links for the app
 * or for a single offer. Both link builders go through createDynamicLinkBuilder, which fills in
 * the link domain, the target URL and the Android and iOS parameters from string resources. The
 * app link is shortened over the network and reported to the DynamicLinkSubscriber as success or
 * error when the task completes. The offer link is built locally, has its domain text swapped and
 * is reported at once through onDynamicLinkSuccess.
 */
package com.zenmelor.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.zenmelor.app.R;

import java.io.ByteArrayOutputStream;

public class DynamicLinkHelper {
    public static final String PENDING_DYNAMIC_LINK = "pending_dynamic_link";
    public static final String ID = "id";
    public static final String LINK_OFFER = "offer";
    public static String pendingOfferID = null;
    public static boolean loadedApp = false;
    public static boolean pendingLoadOffer = false;;
    private static final String BASE_URL = "http://www.shop.example/";
    private static final String IOS_MINIMUM_APP = "2.0.2";

    public static void shareText(){

    }

    /**
     * The URL goes in as text only when it is non-null and non-empty. The image is saved to the
     * media store first, and any exception from that or from starting the chooser is printed, so
     * the share simply does not open.
     */
    public static void shareOffer(Context context, Bitmap bitmap, String url) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (url != null && !url.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        }
        sendIntent.setType("image/*");

        try {
            Uri imageUri = getImageUri(context, bitmap);
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the bitmap into the shared image collection under the title "Title" and parses the
     * returned content path; if insertImage returns null, Uri.parse throws and the catch in
     * shareOffer absorbs it.
     */
    private static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public static void createAppDynamicLink(final DynamicLinkSubscriber subscriber, Context context) {
        DynamicLink.Builder dynamicLinkBuilder = createDynamicLinkBuilder(BASE_URL, context);

        dynamicLinkBuilder.buildShortDynamicLink()
            .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                @Override
                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                    if (task.isSuccessful()) {
                        subscriber.onDynamicLinkSuccess(task.getResult().getShortLink().toString());
                    } else {
                        subscriber.onDynamicLinkError();
                    }
                }
            });
    }

    public static void createOfferDynamicLink(final DynamicLinkSubscriber subscriber, String ID, Context context){

        String url = BASE_URL + LINK_OFFER + "?id=" + ID;
        DynamicLink.Builder dynamicLinkBuilder = createDynamicLinkBuilder(url, context);

        String returnUrl = dynamicLinkBuilder.buildDynamicLink().getUri().toString();

        // Every occurrence of the shareDynamicLink resource text in the long link is replaced by
        // the firebaseDynamicLink text; this path never calls onDynamicLinkError.
        returnUrl = returnUrl.replace(context.getString(R.string.shareDynamicLink), context.getString(R.string.firebaseDynamicLink));

        subscriber.onDynamicLinkSuccess(returnUrl);
    }

    private static DynamicLink.Builder createDynamicLinkBuilder(String url, Context context) {
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setDynamicLinkDomain(context.getString(R.string.shareDynamicLink))
                .setLink(Uri.parse(url))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(getIosParameters(context));
    }

    private static DynamicLink.IosParameters getIosParameters(Context context) {
        return new DynamicLink.IosParameters.Builder(context.getString(R.string.iOSBundleID))
                .setMinimumVersion(IOS_MINIMUM_APP)
                .setAppStoreId(context.getString(R.string.iOSAppStoreID))
                .build();
    }

    /**
     * An empty string yields null rather than an empty Uri.
     */
    public static Uri retrieveDynamicLink(String link){
        return link.isEmpty() ? null : Uri.parse(link);
    }

}
