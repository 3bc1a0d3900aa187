package com.zenmelor.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.ui.fragments.TutorialChooseFragment;
import com.zenmelor.app.ui.fragments.TutorialCloseDealFragment;
import com.zenmelor.app.ui.fragments.TutorialCrearOfertaFragment;
import com.zenmelor.app.ui.fragments.TutorialDoZeepFragment;
import com.zenmelor.app.ui.fragments.TutorialLoginFragment;
import com.zenmelor.app.ui.fragments.TutorialZenmelorFragment;

/**
 * Represents the tutorial views shown in the first session.
 */
public class TutorialActivity extends AppIntro2 {

    /**
     * Adds the tutorial slides.
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if the app session is already created
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.tutorialSession), Context.MODE_PRIVATE);
        // The flag lives in a preferences file named after its own key; it defaults to false, so a
        // first launch shows the slides.
        boolean tutorialSession = sharedPref.getBoolean(getString(R.string.tutorialSession), false);

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The fetch is asynchronous and onCreate does not wait for it. PayUController and AdHelper
        // are created only on success, possibly after MainActivity has started; on failure neither
        // is created here.
        firebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values must be activated before the getters below return
                            // them.
                            firebaseRemoteConfig.activateFetched();
                            PayUController.createInstance(firebaseRemoteConfig.getString("PAYU_CURRENT_VERSION_API"),
                                    firebaseRemoteConfig.getString("PAYU_PLAN_ID"),
                                    firebaseRemoteConfig.getString("PAYU_TRIAL_DAYS"),
                                    firebaseRemoteConfig.getBoolean("PAYU_PROD_MODE"),
                                    firebaseRemoteConfig.getBoolean("PAYU_VISIBLE"));
                            AdHelper.createInstance(firebaseRemoteConfig.getBoolean("SHOW_ADMOB"));
                        }
                    }
                });

        // Returning users go straight to MainActivity; the config fetch above still runs.
        if (tutorialSession) {
            intentMain();
        } else {

            addSlide(new TutorialLoginFragment());
            addSlide(new TutorialCrearOfertaFragment());
            addSlide(new TutorialChooseFragment());
            addSlide(new TutorialDoZeepFragment());
            addSlide(new TutorialCloseDealFragment());
            addSlide(new TutorialZenmelorFragment());

            // With skip hidden the user has to reach Done, the only place the flag is stored.
            showSkipButton(false);
            showStatusBar(false);


        }

    }

    /**
     * Enable or disable the skip button.
     *
     * @param showButton if true the button will be visible
     */
    private void showSkipButton(boolean showButton) {
        // skipButtonEnabled and skipButton are inherited from AppIntro2.
        skipButtonEnabled = showButton;
        setButtonState(skipButton, showButton);
    }

    /**
     * Called When the user hits the done button
     *
     * @param currentFragment current tutorial fragment
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        //Store in shared preferences that the user has completed the tutorial at least once
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.tutorialSession), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.tutorialSession), true);
        // commit writes synchronously, so the flag is on disk before MainActivity opens.
        editor.commit();

        intentMain();
    }


    /**
     * Takes the user to the main activity.
     */
    public void intentMain() {
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
        // Finishing keeps the back button from returning to the tutorial.
        this.finish();
    }

    private void handleDynamicLink(String dynamicLink) {

        // extract the offer id from the dynamic link and open the main activity with it
        Uri url = DynamicLinkHelper.retrieveDynamicLink(dynamicLink);
        // getQueryParameter returns null when the link has no "id", so the "offer" extra can be
        // null.
        String offerID = url.getQueryParameter("id");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("offer", offerID);
        startActivity(intent);
        finish();

    }

}
