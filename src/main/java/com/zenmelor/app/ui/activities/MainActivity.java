/*
 * Routes the user once the base activity's session callbacks report back. A complete profile
 * starts a Firebase Dynamic Links lookup on the launching intent and then opens a timeline screen,
 * flagged when the link carried an offer. An incomplete profile opens ProfileEditActivity in
 * first-time mode. REDIRECTED lets only one navigation start per lookup cycle, because either
 * afterSession or sessionValidated may call redirectToActivity. linkLookupPending records an
 * outstanding lookup so onRestart can reset the guard and retry it.
 */
package com.zenmelor.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.application.MainApp;

public class MainActivity extends AppCoreActivity {
    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * After the first call, later calls to redirectToActivity do nothing until onRestart clears
     * this flag for a retry.
     */
    private boolean REDIRECTED = false;
    /**
     * True from the moment a dynamic-link lookup starts until its success or failure listener
     * runs.
     */
    private boolean linkLookupPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Load Zenmelor Theme
        setTheme(R.style.SessionTheme);
    }

    @Override
    protected void onStart() {
        MainApp.activityStarted();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The lookup's listeners were dropped at onStop; it runs again on return.
        if (linkLookupPending) {
            // Cleared so the guard lets the retry through; the retry passes true because only the
            // complete-profile branch sets linkLookupPending.
            REDIRECTED = false;
            redirectToActivity(true);
        }
    }

    @Override
    protected void onStop() {
        MainApp.activityStoped();
        super.onStop();
    }

    private void redirectToActivity(boolean isUserProfileComplete) {
        if (!REDIRECTED) {
            REDIRECTED = true;
            if (isUserProfileComplete) {

                // Listeners are scoped to this activity, so they are dropped if it stops before
                // the link lookup finishes; onRestart then runs the lookup again.
                linkLookupPending = true;
                FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                        .addOnSuccessListener(MainActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                linkLookupPending = false;
                                // Get deep link from result (may be null if no link is found)
                                if (pendingDynamicLinkData != null) {
                                    Uri deepLink = pendingDynamicLinkData.getLink();
                                    handleDynamicLink(deepLink.toString());
                                } else {
                                    startTimeLine(false);
                                }
                            }
                        })
                        .addOnFailureListener(this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                linkLookupPending = false;
                                // A failed lookup is treated like having no link, so the user
                                // still reaches the timeline.
                                startTimeLine(false);
                            }
                        });
            } else {
                // The same string resource serves as both the preferences file name and the key.
                final String isFirstEdition = MainApp.getInstance().getApplicationContext().getString(R.string.isFirstProfileEditionId);
                SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(isFirstEdition, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                sharedPref.getBoolean(isFirstEdition, true);

                editor.apply();

                Intent i = new Intent(getBaseContext(), ProfileEditActivity.class);
                i.putExtra("isFirstTime", true);

                startActivity(i);
                // Finishing removes this launcher screen, so Back from the profile editor does not
                // return to it.
                finish();
            }
        }
    }

    /**
     * Picks TimeLineRemittanceActivity when MainApp reports remittance mode, otherwise
     * TimeLineActivity. offerLink true adds the pending_dynamic_link extra, which pairs with
     * DynamicLinkHelper.pendingOfferID set just before.
     */
    private void startTimeLine(boolean offerLink) {
        Intent i = null;
        if (MainApp.getInstance().isUsingLikeRemittance()) {
            i = new Intent(getBaseContext(), TimeLineRemittanceActivity.class);
        } else {
            i = new Intent(getBaseContext(), TimeLineActivity.class);
        }
        if (offerLink) {
            i.putExtra("pending_dynamic_link", true);
        }
        startActivity(i);
        finish();
    }

    private void handleDynamicLink(String link) {

        // The link goes through DynamicLinkHelper.retrieveDynamicLink first, and the offer id is
        // read from its "id" query parameter. For example, a link ending in "?id=42" stores "42",
        // while a link without "id" stores null because Uri.getQueryParameter returns null.
        Uri deepLink = DynamicLinkHelper.retrieveDynamicLink(link);
        DynamicLinkHelper.pendingOfferID = deepLink.getQueryParameter("id");
        startTimeLine(true);
    }

    @Override
    protected void afterSession() {
        super.afterSession();

        if (FirebaseSession.getUserProfileComplete(MainApp.getInstance().getApplicationContext())) {
            redirectToActivity(true);
        } else {
            redirectToActivity(false);
        }
    }

    @Override
    protected void sessionValidated(boolean valid) {
        super.sessionValidated(valid);

        if (valid) {
            // Only a valid session triggers a redirect; the boxed Boolean is unboxed when passed
            // in.
            Boolean userProfileComplete = FirebaseSession.getUserProfileComplete(MainApp.getInstance().getApplicationContext());
            redirectToActivity(userProfileComplete);
        }
    }
}
