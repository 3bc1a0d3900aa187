/*
 * Hosts a RemittanceProfileFragment under a toolbar and wires one image button that asks the
 * fragment to send or accept a zeep for the shown remittance. A click first checks
 * PayUController's visibility flag and the local user's paid-verified status, and sends unverified
 * users to PaidVerificationActivity instead. On success, the fragment's ZeepListener callback logs
 * an analytics event and may show an interstitial ad. startChat then opens the inbox and finishes
 * this activity. For chat results it also opens the matching ChatRemittanceActivity, from the
 * cached hash or after fetching the chat.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.ChatController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.RemittanceProfileFragment;

import java.util.Locale;

/**
 * An activity representing a single remittance
 */
public class RemittanceProfileActivity extends AppCoreActivity {

    /**
     * Set in onCreate before zeepAction wires the button, so the click handler and its callbacks
     * always find it assigned.
     */
    private RemittanceProfileFragment mRemittanceProfileFragment;
    /**
     * Replaced on each successful zeep event; the ad listener methods read this field when they
     * run, not when they are set up.
     */
    private InterstitialAd mInterstitialAd;

    //buttons
    private ImageButton mZeepButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //init buttons
        mZeepButton = (ImageButton) findViewById(R.id.zeepButton2);

        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        mRemittanceProfileFragment = (RemittanceProfileFragment) getSupportFragmentManager().findFragmentById(R.id.remittanceProfileView);

        // After a configuration change the framework restores the fragment into its container, so
        // a new one is created and added only when none is found; this keeps a second copy out of
        // the same view.
        if (mRemittanceProfileFragment == null) {
            mRemittanceProfileFragment = new RemittanceProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.remittanceProfileView, mRemittanceProfileFragment).commit();
        }


        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show the Home icon in the action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must run after the button lookup above, since it sets the click listener on mZeepButton.
        zeepAction();

    }

    /**
     * GONE, not INVISIBLE, so the hidden button also gives up its layout space; showFab undoes it.
     */
    public void hideFab() {
        mZeepButton.setVisibility(View.GONE);

    }

    public void showFab() {
        mZeepButton.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the Spanish image only when the default locale's language code is "es" and the default
     * image for every other language; only the image changes, the click handler stays the same.
     */
    public void setAcceptZeepButton() {
        if (Locale.getDefault().getLanguage().equals("es")) {
            mZeepButton.setImageResource(R.drawable.accept_this_zeep_es);
        } else {
            mZeepButton.setImageResource(R.drawable.accept_this_zeep);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Up closes this activity instead of building a parent intent, and the calculator item opens
     * CalcActivity on top; any other id goes to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean flag=true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
        } else if (id == R.id.action_calc) {
            Intent i = new Intent(getBaseContext(), CalcActivity.class);
            startActivity(i);
        }
        else{
            flag=super.onOptionsItemSelected(item);
        }
        return flag;
    }


    /**
     * The listener is an anonymous class, so the helper methods below belong to it and reach the
     * activity's fields and methods directly.
     */
    private void zeepAction() {
        final Activity activity = this;
        mZeepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Verificar si se requiere pago
                boolean val = PayUController.getInstance().GetVisible();

                // When payment checks are on, only paid-verified users can zeep. Others go to
                // verification with the button still enabled, because it is disabled only inside
                // RemittanceZeepButton.
                if(val){

                    if(ApplicationDataController.getInstance().getLocalUser().isPaidVerified()){
                        RemittanceZeepButton(view);
                    }else{

                        Intent verifyPayUIntent = new Intent(activity, PaidVerificationActivity.class);
                        startActivity(verifyPayUIntent);

                    }

                }else{
                    RemittanceZeepButton(view);
                }







            }



            // Disabling first blocks repeat clicks while the fragment's request runs. After a
            // success nothing re-enables it, because startChat finishes this activity.
            private void RemittanceZeepButton(final View view) {
                mZeepButton.setEnabled(false);

                mRemittanceProfileFragment.Zeep(new RemittanceProfileFragment.ZeepListener() {

                    @Override
                    public void onZeepEvent(String message,String requestId,boolean isChat) {
                        if(mRemittanceProfileFragment!=null) {
                            // isRequestReceived picks the event: true counts the zeep as accepted,
                            // false as sent.
                            if (mRemittanceProfileFragment.isRequestReceived()) {
                                MainApp.getInstance().logFirebaseAnalyticsEvent("accepted", "Zeeps aceptados", "zeeps", "Zeeps");
                                MainApp.getInstance().logFirebaseAnalyticsEvent("accepted", "Zeeps aceptados", "zeeps", "");
                            } else {
                                MainApp.getInstance().logFirebaseAnalyticsEvent("sent", "Zeeps enviados", "zeeps", "Zeeps");
                                MainApp.getInstance().logFirebaseAnalyticsEvent("sent", "Zeeps enviados", "zeeps", "");
                            }
                        }
                        // A fresh ad object is built for each event, with its unit id read from
                        // string resources.
                        mInterstitialAd = new InterstitialAd(RemittanceProfileActivity.this);
                        if ("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
                            mInterstitialAd.setAdUnitId(getString(R.string.zeep_sent_admob_unitid));
                        } else {
                            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_admob_unitid_test));
                        }

                        // With ads off, the chat opens at once. With ads on, startChat runs from
                        // onAdClosed, or from onAdFailedToLoad when no ad can be shown.
                        if(AdHelper.getInstance().showAds()) {

                            // runOnUiThread runs the block at once when already on the UI thread
                            // and posts it there otherwise, so the ad is set up and loaded on the
                            // UI thread.
                            runOnUiThread(new Runnable(){
                                public void run() {

                                        // The listener is attached before loadAd so the load
                                        // result reaches it; the ad is shown as soon as it loads.
                                        mInterstitialAd.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdLoaded() {
                                                super.onAdLoaded();
                                                mInterstitialAd.show();
                                            }

                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();


                                                // Only a closed or failed ad moves on to the chat;
                                                // while a loaded ad is on screen the user stays
                                                // here.
                                                startChat(requestId,isChat);
                                            }

                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                super.onAdFailedToLoad(errorCode);
                                                startChat(requestId,isChat);
                                            }
                                        });
                                        mInterstitialAd.loadAd(AdHelper.getInstance().getAdRequest());

                                }
                            });

                        }else{
                            startChat(requestId,isChat);
                        }

                    }

                    @Override
                    public void onZeepError(String message) {
                        // An empty message re-enables the button without showing anything. Any
                        // other message is shown in a Snackbar, and the button stays disabled.
                        if(message.equals("")){

                            mZeepButton.setEnabled(true);
                        }else{

                            Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                        }
                    }
                });
            }

            // The inbox is started and this activity finished before the chat lookup, so an opened
            // chat screen sits on top of the inbox in the back stack.
            private void startChat(String requestId,boolean isChat){
                Intent i = new Intent(activity, InboxRemittancesActivity.class);
                startActivity(i);
                activity.finish();
                // A chat opens only for a non-null requestId with isChat true; otherwise the user
                // just lands in the inbox.
                if (requestId != null && isChat) {

                    //Get chat for requestId
                    Chat chat = ApplicationDataController.getInstance().getChatRemittancesHash().get(requestId);

                    // On a cache hit, the cached chat's own id is passed as the "ChatId" extra.
                    if (chat != null) {

                        String chatId = chat.getId();
                        i = new Intent(activity,ChatRemittanceActivity.class);
                        i.putExtra("ChatId", chatId);
                        startActivity(i);

                    } else {

                        //Fetch the chat and cache it
                        ChatController.getChatRemittance(requestId, new ChatController.onGetChatListener() {
                            @Override
                            public void onGetChatEvent(Chat chat) {

                                // The fetched chat is cached under its own id before the chat
                                // screen opens with that id.
                                ApplicationDataController.getInstance().getChatRemittancesHash().put(chat.getId(), chat);
                                Intent i = new Intent(activity, ChatRemittanceActivity.class);
                                i.putExtra("ChatId", chat.getId()); //Set id of chat

                                startActivity(i);
                            }

                            @Override
                            public void onGetChatError(String message) {
                            }
                        });

                    }
                }

            }


        });
    }


}
