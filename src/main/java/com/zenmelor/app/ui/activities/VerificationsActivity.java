/*
 * Runs a swipeable onboarding of six verification slides on the AppIntro base, then sends the user
 * to the profile screen. A missing local user skips the slides and redirects at once. Skip and
 * Done both go through the same redirect, which adds a marker extra and finishes this activity. A
 * successful activity result restarts the Firebase session. Once a user comes back, each of the
 * Facebook, Google and Twitter slides that passes its visibility check gets its analytics events
 * logged.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.github.paolorotolo.appintro.AppIntro;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.SectionsPagerAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.Config;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.VerificationEmailFragment;
import com.zenmelor.app.ui.fragments.VerificationFacebookFragment;
import com.zenmelor.app.ui.fragments.VerificationGoogleFragment;
import com.zenmelor.app.ui.fragments.VerificationInitialFragment;
import com.zenmelor.app.ui.fragments.VerificationPhoneFragment;
import com.zenmelor.app.ui.fragments.VerificationTwitterFragment;

public class VerificationsActivity extends AppIntro {

    /**
     * Used as both the extra key and its value on the intent to the profile screen, so the
     * receiver can test for the key or compare the value.
     */
    public static final String VERIFICATION_DONE = "verification_done";

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * These three slides are kept as fields, unlike the others, because onActivityResult queries
     * them after creation. They stay null when onCreate took the no-user branch.
     */
    private VerificationFacebookFragment mVerificationFacebookFragment;
    private VerificationGoogleFragment mVerificationGoogleFragment;
    private VerificationTwitterFragment mVerificationTwitterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a local user no slides are added, and loadProfileActivity finishes this activity
        // right away.
        if (ApplicationDataController.getInstance().getLocalUser() == null){
            loadProfileActivity();
        }else {
            mVerificationFacebookFragment = new VerificationFacebookFragment();
            mVerificationGoogleFragment = new VerificationGoogleFragment();
            mVerificationTwitterFragment = new VerificationTwitterFragment();

            // Page order follows call order: initial, email, Facebook, Twitter, Google, phone.
            addSlide(new VerificationInitialFragment());
            addSlide(new VerificationEmailFragment());
            addSlide(mVerificationFacebookFragment);
            addSlide(mVerificationTwitterFragment);
            addSlide(mVerificationGoogleFragment);
            addSlide(new VerificationPhoneFragment());

            setBarColor(getResources().getColor(R.color.silver));
        }
    }

    private void loadProfileActivity(){
        Intent intent = new Intent(VerificationsActivity.this, ProfileActivity.class);
        intent.putExtra(VerificationsActivity.VERIFICATION_DONE, VerificationsActivity.VERIFICATION_DONE);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from the profile screen
        // does not reopen the slides.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip and Done end with the same intent and extra, so the profile screen cannot tell
        // which one was pressed.
        loadProfileActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        loadProfileActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is tested, so RESULT_OK with any requestCode triggers the session
        // restart and the logging below.
        if (resultCode == Activity.RESULT_OK){

            FirebaseSession.initSession(new FirebaseSession.OnSessionListener() {

                @Override
                public void onSuccess(User user) {
                    // Each provider check is independent, so one result can log up to six events.
                    // For Facebook, the first call logs a custom event named by
                    // VERIFICATIONS_EVENT, with item ID "fb", name "Facebook" and content type
                    // "verificaciones".
                    if (mVerificationFacebookFragment.validateVisibility()){
                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_FACEBOOK_ITEM_ID,
                                Config.VERIFICATIONS_FACEBOOK_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,
                                Config.VERIFICATIONS_EVENT);

                        // An empty event type makes logFirebaseAnalyticsEvent log the same bundle
                        // under the standard SELECT_CONTENT event instead.
                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_FACEBOOK_ITEM_ID,
                                Config.VERIFICATIONS_FACEBOOK_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,"");
                    }

                    if (mVerificationGoogleFragment.validateVisibility()){
                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_GOOGLE_ITEM_ID,
                                Config.VERIFICATIONS_GOOGLE_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,
                                Config.VERIFICATIONS_EVENT);

                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_GOOGLE_ITEM_ID,
                                Config.VERIFICATIONS_GOOGLE_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,"");
                    }

                    if (mVerificationTwitterFragment.validateVisibility()){
                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_TWITTER_ITEM_ID,
                                Config.VERIFICATIONS_TWITTER_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,
                                Config.VERIFICATIONS_EVENT);

                        MainApp.getInstance().logFirebaseAnalyticsEvent(Config.VERIFICATIONS_TWITTER_ITEM_ID,
                                Config.VERIFICATIONS_TWITTER_ITEM_NAME, Config.VERIFICATIONS_CONTENT_TYPE,"");
                    }
                }

                @Override
                public void onError(String error) {
                }

                @Override
                public void onUserError(String phoneNumber, User user) {
                }
            });
        }
    }
}
