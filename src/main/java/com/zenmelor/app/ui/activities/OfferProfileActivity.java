/*
 * Shows an offer through OfferProfileFragment and a button that sends or accepts a "Zeep" for it.
 * A click disables the button and asks the fragment to Zeep. On success, the activity logs
 * analytics, may show an interstitial ad, and then opens InboxActivity, with ChatActivity on top
 * when a chat is ready. On error, an empty message re-enables the button; any other message is
 * shown in a Snackbar. Public methods let other code hide, show or reskin the button, and the
 * options menu opens CalcActivity.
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
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.OfferProfileFragment;

import java.util.Locale;

public class OfferProfileActivity extends AppCoreActivity {

    /**
     * Disabled on each click; the only place in this class that enables it again is an empty error
     * message.
     */
    private ImageButton mZeepButton;
    /**
     * Taken from the fragment manager when the activity is recreated, so a second fragment is not
     * added over the restored one.
     */
    private OfferProfileFragment mOfferProfileFragment;
    /**
     * Created anew on each successful Zeep; the field lets the ad listener reach the instance it
     * belongs to.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mZeepButton = (ImageButton) findViewById(R.id.zeepButton2);
        mOfferProfileFragment = (OfferProfileFragment) getSupportFragmentManager().findFragmentById(R.id.offerProfileView);
        if (mOfferProfileFragment == null) {
            mOfferProfileFragment = new OfferProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.offerProfileView, mOfferProfileFragment).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // zeepAction needs mZeepButton and mOfferProfileFragment assigned first, because its
        // listener uses both.
        zeepAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // The Up arrow closes the activity and returns to whatever started it.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else if (id == R.id.action_calc) {
            Intent i = new Intent(getBaseContext(), CalcActivity.class);
            startActivity(i);
            handled = true;
        }
        // Items not handled here fall through to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    public void hideFab() {
        mZeepButton.setVisibility(View.GONE);
    }

    public void showFab() {
        mZeepButton.setVisibility(View.VISIBLE);
    }

    public void setAcceptZeepButton() {
        // Only the language code is compared, so any Spanish locale, such as es-ES or es-MX, gets
        // the _es image.
        if (Locale.getDefault().getLanguage().equals("es")) {
            mZeepButton.setImageResource(R.drawable.accept_this_zeep_es);
        } else {
            mZeepButton.setImageResource(R.drawable.accept_this_zeep);
        }
    }

    private void zeepAction() {
        // Captured so the nested listener classes can start activities and finish this one.
        final Activity activity = this;
        mZeepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OfferZeepButton(view);
            }

            private void OfferZeepButton(final View view) {
                // Disabling first stops a second Zeep request from starting while the first is
                // still in progress.
                mZeepButton.setEnabled(false);

                mOfferProfileFragment.Zeep(new OfferProfileFragment.ZeepListener() {
                    @Override
                    public void onZeepEvent(final String msj, final String requestId, final boolean chatReady) {

                        if (mOfferProfileFragment != null) {
                            // isRequestReceived chooses between "accepted" and "sent". Each is
                            // logged twice, once with "Zeeps" as the last argument and once with
                            // an empty string.
                            if (mOfferProfileFragment.isRequestReceived()) {
                                MainApp.getInstance().logFirebaseAnalyticsEvent("accepted", "Zeeps aceptados", "zeeps", "Zeeps");
                                MainApp.getInstance().logFirebaseAnalyticsEvent("accepted", "Zeeps aceptados", "zeeps", "");
                            } else {
                                MainApp.getInstance().logFirebaseAnalyticsEvent("sent", "Zeeps enviados", "zeeps", "Zeeps");
                                MainApp.getInstance().logFirebaseAnalyticsEvent("sent", "Zeeps enviados", "zeeps", "");
                            }
                        }

                        mInterstitialAd = new InterstitialAd(OfferProfileActivity.this);
                        if ("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
                            mInterstitialAd.setAdUnitId(getString(R.string.zeep_sent_admob_unitid));
                        } else {
                            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_admob_unitid_test));
                        }
                        // With ads off, the chat opens at once; otherwise the ad is set up on the
                        // UI thread and navigation waits for it.
                        if (AdHelper.getInstance().showAds()) {
                            OfferProfileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdLoaded() {
                                            super.onAdLoaded();
                                            // The ad shows as soon as it loads. Closing it or a
                                            // failed load both lead to startChat, so the user
                                            // always moves on.
                                            mInterstitialAd.show();
                                        }

                                        @Override
                                        public void onAdClosed() {
                                            super.onAdClosed();
                                            startChat(requestId, chatReady);
                                        }

                                        @Override
                                        public void onAdFailedToLoad(int errorCode) {
                                            super.onAdFailedToLoad(errorCode);
                                            startChat(requestId, chatReady);
                                        }

                                    });
                                    mInterstitialAd.loadAd(AdHelper.getInstance().getAdRequest());
                                }

                            });
                        } else {
                            startChat(requestId, chatReady);
                        }
                    }

                    @Override
                    public void onZeepError(final String msj) {
                        // An empty message re-enables the button silently. A non-empty one is
                        // shown in a Snackbar and the button stays disabled.
                        if (msj.equals("")) {

                            mZeepButton.setEnabled(true);

                        } else {
                            Snackbar.make(view, msj, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }

                    // Opens InboxActivity and finishes this activity first. ChatActivity then
                    // opens on top of the inbox only when requestId is non-null and chatReady is
                    // true.
                    private void startChat(String requestId, boolean chatReady) {
                        Intent i = new Intent(activity, InboxActivity.class);
                        startActivity(i);
                        activity.finish();
                        if (requestId != null && chatReady) { //start chat if exists
                            // The chat cache is searched by request id; a hit opens the chat
                            // straight away.
                            Chat chat = ApplicationDataController.getInstance().getChatHash().get(requestId);
                            if (chat != null) {
                                String chatId = chat.getId();
                                Intent chatIntent = new Intent(activity, ChatActivity.class);
                                chatIntent.putExtra("ChatId", chatId);
                                startActivity(chatIntent);
                            } else {
                                // On a cache miss the chat is fetched by request id, cached under
                                // chat.getId() and opened. An error opens nothing, leaving the
                                // user in the inbox.
                                ChatController.getChat(requestId, new ChatController.onGetChatListener() {
                                    @Override
                                    public void onGetChatEvent(Chat chat) {
                                        ApplicationDataController.getInstance().getChatHash().put(chat.getId(), chat);
                                        Intent i = new Intent(activity, ChatActivity.class);
                                        i.putExtra("ChatId", chat.getId());
                                        startActivity(i);

                                    }

                                    @Override
                                    public void onGetChatError(String error) {

                                    }
                                });
                            }
                        }
                    }
                });
            }

        });
    }

}
