/*
 * Shows the chat screen for one remittance conversation. It hosts ChatRemittancesFragment for the
 * messages and fills the toolbar header with the other participant's name and photo. Data comes
 * from the ApplicationDataController singleton. The chat id is read from the launch intent, either
 * directly or through a request's chat id. loadFromChat stores that id and the other user in
 * fields that the rate menu action reads later. Rating checks stored ratings, picks a request of
 * the chat and opens a five-star dialog whose result goes through APIController, after which an
 * interstitial ad may be shown.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.ChatRemittancesFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChatRemittanceActivity extends AppCoreActivity {

    /**
     * Either the fragment the fragment manager restored into R.id.chatView or a new one added in
     * onCreate.
     */
    private Fragment mChatFragment;
    /**
     * Requests of the current chat, reloaded on each rate action and sorted in place by
     * setRequestItems.
     */
    private ArrayList<Request> requests = new ArrayList<>();
    private Request request;
    /**
     * Newest-first copy of requests; setRequestItems replaces the list on every call, so it only
     * holds items from the last call.
     */
    protected ArrayList<Object> mItems = new ArrayList<>();
    private ArrayList<Rating> ratings = new ArrayList<>();
    /**
     * Set when any stored rating has the other chat user as giver or receiver; nothing in this
     * class sets it back to false.
     */
    private boolean isRating = false;
    /**
     * Set by loadFromChat and read by the rate action to fetch the chat's requests; null until a
     * chat id has been loaded.
     */
    private String chatId;
    /**
     * The chat participant who is not the local user; stays null when no chat was found, and the
     * rate action then does nothing.
     */
    private User user;
    /**
     * Replaced each time the rating dialog opens, so showAdmobQualify shows the ad loaded for the
     * latest dialog.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Read from the "change_profile" extra; it also makes the up button open the inbox before this
     * screen finishes.
     */
    private boolean changeProfile;
    /**
     * Tells afterSession to load the chat; set only when onCreate finds no local user.
     */
    private boolean LOAD_AFTER_SESSION = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Snackbar shown only when the screen was opened as part of a profile switch.
        changeProfile = getIntent().getBooleanExtra("change_profile", false);
        if (changeProfile) {
            DrawerActivity.showChangeProfileSnackbar(this, findViewById(android.R.id.content), getString(R.string.notification_switch_remittances));
        }

        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none exists; this avoids stacking two chat fragments in the same
        // container.
        mChatFragment = getSupportFragmentManager().findFragmentById(R.id.chatView);
        if (mChatFragment == null) {
            mChatFragment = new ChatRemittancesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.chatView, mChatFragment).commit();
        }

        // Without a local user the other participant cannot be worked out, so the user goes to the
        // remittances inbox and this screen closes.
        if (ApplicationDataController.getInstance().getLocalUser() == null) {
            LOAD_AFTER_SESSION = true;
            Intent intent = new Intent(this, InboxRemittancesActivity.class);
            startActivity(intent);
            finish();
        } else {
            loadChatData();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Rate action: it either opens the rating dialog or explains that this user has already
        // been rated.
        if (id == R.id.action_qualify) {
            // No chat was loaded, so there is nobody to rate; the event is still consumed.
            if (user == null) {
                return true;
            }
            ratings = ApplicationDataController.getInstance().getRatings();
            // Ratings are matched by user id on either side, so a rating given by or to the other
            // user counts.
            for (Rating rating : ratings) {
                if (rating.getUserFrom().getId().equals(user.getId()) || rating.getUserTo().getId().equals(user.getId())) {
                    isRating = true;
                }
            }


            if(!isRating) {
                // Requests come from the chat the header was loaded from, and at least one is
                // required. With several, the most recently updated one is rated.
                requests = ApplicationDataController.getInstance().getChatRemittancesRequests(chatId);
                if (requests.size() == 0) {
                    return true;
                }
                // Worked case: requests updated at 100, 300 and 200 ms come out of setRequestItems
                // as 300, 200, 100, so the one at 300 is rated.
                if (requests.size() > 1) {
                    setRequestItems();
                    request = (Request) mItems.get(0);
                } else {
                    request = requests.get(0);
                }
                openQualifyAlertDialog(request);
            } else {
                // Already rated: a plain dialog with the other user's name fills the
                // qualify_is_rating text, and OK only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(String.format(getResources().getString(R.string.qualify_is_rating), user.getName())).setTitle(R.string.qualify_zero_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            return true;
        }
        // Up button: after a profile switch there may be no inbox behind this screen, so one is
        // started before finishing.
        if (id == android.R.id.home) {
            if (changeProfile) {
                Intent intent = new Intent(this, InboxRemittancesActivity.class);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts requests in place, newest updatedAt first, then copies them into a new mItems list.
     * The comparator returns 1 when the first request is older, so older requests sort later.
     * Comparing the millisecond values instead of subtracting them means no long difference is
     * narrowed to int. Equal times compare as 0, and Collections.sort is stable, so such requests
     * keep their original order.
     */
    private void setRequestItems() {
        mItems = new ArrayList<>();
        Collections.sort(requests, new Comparator<Request>() {
            @Override
            public int compare(final Request object1, final Request object2) {
                return object1.getUpdatedAt().getTime() < object2.getUpdatedAt().getTime() ? 1 : object1.getUpdatedAt().getTime() > object2.getUpdatedAt().getTime() ? -1 : 0;
            }
        });
        for (Request request: requests) {
            mItems.add(request);
        }
    }

    /**
     * Builds and shows the five-star rating dialog for one request. It fills the dialog with the
     * other user's photo, short name and today's date. On Done it sends the score and comment
     * through APIController and, on success, logs analytics and shows the interstitial ad. It
     * reads the user field without a null check, so callers must only call it once loadFromChat
     * has set user.
     */
    private void openQualifyAlertDialog(final Request request) {

        //Admob
        mInterstitialAd = new InterstitialAd(this);

        if ("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
            mInterstitialAd.setAdUnitId(getString(R.string.chat_qualify_admob_unitid));
        } else {
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_admob_unitid_test));
        }

        // Loading starts before the dialog opens, so the ad can finish loading while the user is
        // still rating.
        AdRequest adRequest = AdHelper.getInstance().getAdRequest();
        mInterstitialAd.loadAd(adRequest);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        // A one-element array lets the anonymous star listeners write the score, because captured
        // locals must be final. It stays 0 if Done is pressed before any star is tapped.
        final int score[] = {0};

        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.qualify_dialog, null);

        final ImageView qualify_image = (ImageView) dialogLayout.findViewById(R.id.qualify_image);
        TextView qualify_description = (TextView) dialogLayout.findViewById(R.id.qualify_description);
        TextView qualify_date = (TextView) dialogLayout.findViewById(R.id.qualify_date_text);
        final EditText qualify_message_text = (EditText) dialogLayout.findViewById(R.id.qualify_message_text);

        final ImageView star_one = (ImageView) dialogLayout.findViewById(R.id.start_image_one);
        final ImageView star_two = (ImageView) dialogLayout.findViewById(R.id.start_image_two);
        final ImageView star_three = (ImageView) dialogLayout.findViewById(R.id.start_image_three);
        final ImageView star_four = (ImageView) dialogLayout.findViewById(R.id.start_image_four);
        final ImageView star_five = (ImageView) dialogLayout.findViewById(R.id.start_image_five);

        // Each star listener turns on every star up to and including itself, turns the rest off
        // and sets the score to its position. For example, tapping the third star lights stars 1
        // to 3, dims 4 and 5, and sets the score to 3.
        star_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getPackageName());

                String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getPackageName());

                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);

                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOff);
                star_three.setImageDrawable(resOff);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                score[0] = 1;
            }
        });

        star_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getPackageName());

                String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getPackageName());

                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);

                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOff);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                score[0] = 2;
            }
        });

        star_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getPackageName());

                String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getPackageName());

                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);

                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                score[0] = 3;
            }
        });

        star_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getPackageName());

                String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getPackageName());

                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);

                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOn);
                star_five.setImageDrawable(resOff);
                score[0] = 4;
            }
        });

        // The fifth star lights all five stars, so no off drawable is needed here.
        star_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getPackageName());

                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOn);
                star_five.setImageDrawable(resOn);
                score[0] = 5;
            }
        });

        // A photo is loaded only for a non-null, non-empty URL; otherwise the image view keeps its
        // layout default.
        if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
            Picasso.with(this)
                    .load(user.getImageUrl())
                    .transform(new CircleTransform())
                    .into(qualify_image);
        }

        // Keeps at most the first two space-separated words, each followed by a space. For
        // example, "Ana Maria Lopez" becomes "Ana Maria " and "Ana" becomes "Ana ". The trailing
        // space is kept.
        String[] temp = user.getName().split(" ");

        String shortName = "";
        for (int i = 0; i < temp.length; i++) {
            if (i < 2) {
                shortName += temp[i] + " ";
            } else {
                break;
            }
        }

        Date date = Calendar.getInstance().getTime();
        // The pattern gives an abbreviated weekday and month, the day, then " - " and the
        // four-digit year, in the device's default locale.
        DateFormat formatter = new SimpleDateFormat("EEE, MMM d - yyyy");
        String today = formatter.format(date);
        qualify_date.setText(today);

        Resources res = getResources();
        String description = String.format(res.getString(R.string.qualify_description), shortName);
        qualify_description.setText(description);

        // Done reads the comment and score when pressed and takes the local user from the
        // controller at that moment. request is the one chosen by the rate action.
        builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String comment = qualify_message_text.getText().toString();
                User user_qualify = ApplicationDataController.getInstance().getLocalUser();
                Log.d("Rating", "requestId: " + request.getId());
                Log.d("Rating", "userId: " + user_qualify);
                Log.d("Rating", "comment: " + comment);
                Log.d("Rating", "score: " + score[0]);

                APIController apiController = new APIController(getBaseContext());
                apiController.qualify(user_qualify, request, comment, score[0], new APIController.QualifyListener() {
                    @Override
                    public void onQualifyEvent(String message) {
                        // Two analytics events go out for each rating; they differ only in the
                        // last argument, and both carry the score as a string.
                        MainApp.getInstance().logFirebaseAnalyticsEvent(score[0]+"", "Zeeps calificados", "qualify", "Qualify");
                        MainApp.getInstance().logFirebaseAnalyticsEvent(score[0]+"", "Zeeps calificados", "qualify", "");
                        showAdmobQualify();
                    }

                    @Override
                    public void onQualifyError(String error) {

                    }
                });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        // The custom layout is set on the created dialog before show, so the stars and text fields
        // wired above are the ones displayed.
        final AlertDialog dialog = builder.create();
        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Shows the interstitial ad only when AdHelper allows ads. Posting to the UI thread lets this
     * be called from the API callback on any thread. A loaded ad is shown at once; otherwise a
     * listener shows it as soon as loading completes. If loading never completes, nothing is
     * shown.
     */
    private void showAdmobQualify() {
        if (AdHelper.getInstance().showAds()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                mInterstitialAd.show();
                            }
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Loads the chat after the session only when onCreate deferred loading because there was no
     * local user.
     */
    @Override
    protected void afterSession() {
        super.afterSession();
        if (LOAD_AFTER_SESSION) {
            loadChatData();
        }
    }

    /**
     * Resolves the chat id from the intent. A "RequestId" extra is checked first: the request is
     * looked up in the request hash, then in the accepted remittances hash, and its chat id is
     * used. Otherwise a "ChatId" extra is used. With neither extra, or no matching request,
     * nothing loads and user stays null.
     */
    public void loadChatData() {
        if (getIntent().hasExtra("RequestId")) {
            String requestId = getIntent().getExtras().getString("RequestId");
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
            if (request == null) {
                Log.e("LoadChatData", "Found request null");
                request = ApplicationDataController.getInstance().getRemittancesAcceptedHash().get(requestId);
            }
            if (request != null)
                loadFromChat(request.getChatId());
        } else if (getIntent().hasExtra("ChatId")) {
            loadFromChat(getIntent().getExtras().getString("ChatId"));
        }
    }

    @Deprecated
    private void loadFromRequest(final String requestId) {
        Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
        if (request != null) {
            if (request.getUserFrom() == null || request.getUserTo() == null) {
                Intent intent = new Intent(this, InboxRemittancesActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            final User user = ((request.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) ? request.getUserTo() : request.getUserFrom());
            TextView chatUserName = (TextView) findViewById(R.id.chat_user_name);
            ImageView chatUserImage = (ImageView) findViewById(R.id.chat_user_image);
            assert chatUserName != null;
            chatUserName.setText(TextHelper.capitalizeWord(user.getName()));
            if (user.getImageUrl() != null) {
                Picasso.with(this)
                        .load(user.getImageUrl())
                        .transform(new CircleTransform())
                        .into(chatUserImage);
            }
            final Activity activity = this;
            chatUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, RemittanceProfileActivity.class);
                    intent.putExtra("RequestId", requestId);
                    intent.putExtra("IsAccepted", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Stores chatId before the lookup, so the rate action uses this id even when the chat is not
     * in the cache.
     */
    private void loadFromChat(final String chatId) {
        this.chatId = chatId;
        Chat chat = ApplicationDataController.getInstance().getChatRemittancesHash().get(chatId);
        if (chat != null) {
            // A chat missing either participant cannot show a header, so the user goes back to the
            // inbox.
            if (chat.getUserOne() == null || chat.getUserTwo() == null) {
                Intent intent = new Intent(this, InboxRemittancesActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // The other participant is whichever side does not have the local user's id. For
            // example, if userOne is the local user, userTwo is shown.
            user = ((chat.getUserOne().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) ? chat.getUserTwo() : chat.getUserOne());
            TextView chatUserName = (TextView) findViewById(R.id.chat_user_name);
            ImageView chatUserImage = (ImageView) findViewById(R.id.chat_user_image);
            assert chatUserName != null;
            chatUserName.setText(user.getName());
            if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
                Picasso.with(this)
                        .load(user.getImageUrl())
                        .transform(new CircleTransform())
                        .into(chatUserImage);
            }
            final Activity activity = this;
            // The photo opens the profile for the first request the controller returns for this
            // chat. The list is read when tapped, and nothing happens when it is empty.
            chatUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<Request> remittancesList = ApplicationDataController.getInstance().getChatRemittancesRequests(chatId);
                    if (remittancesList.size() > 0) {
                        Intent intent = new Intent(activity, RemittanceProfileActivity.class);
                        intent.putExtra("RequestId", remittancesList.get(0).getId());
                        intent.putExtra("IsAccepted", true);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
