/*
 * Shows a one-to-one chat screen: it hosts a chat fragment, fills a header with the other
 * participant's name and picture, and lets the local user rate that participant for one of the
 * chat's requests. onCreate either loads the header at once or, when there is no local user yet,
 * opens the inbox, finishes, and sets a flag that afterSession reads to call loadChatData later.
 * loadChatData resolves a chat id from a "RequestId" or "ChatId" intent extra and hands it to
 * loadFromChat, which sets the chatId and user fields. The rate menu action needs those fields, so
 * it does nothing until the header has loaded. The rating dialog keeps its score in a one-element
 * array shared by its star listeners and its submit handler, and a successful submission shows the
 * interstitial ad that started loading when the dialog opened.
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
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.OffersAdapter;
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
import com.zenmelor.app.ui.fragments.ChatFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChatActivity extends AppCoreActivity {


    /**
     * Requests belonging to the current chat, fetched again from the data controller each time the
     * rate action runs; they are sorted newest first when there is more than one.
     */
    private ArrayList<Request> requests = new ArrayList<>();
    /**
     * Sorted copy of requests rebuilt by setRequestItems; the rate action rates its first element,
     * which is the most recently updated request.
     */
    protected ArrayList<Object> mItems = new ArrayList<>();
    private ArrayList<Rating> ratings = new ArrayList<>();
    private User user;
    private Request request;
    /**
     * Becomes true once any stored rating has the other participant as sender or receiver; after
     * that it stays true for this activity, so later taps show the already-rated message.
     */
    private boolean isRating = false;
    /**
     * Set by loadFromChat and used by both the rate action and the offers list opened from the
     * header image.
     */
    private String chatId;
    private Fragment mChatFragment;
    /**
     * Read from the "change_profile" extra; when true, a snackbar is shown on open and Up
     * navigation starts the inbox before finishing.
     */
    private boolean changeProfile;
    /**
     * Set only when onCreate redirects for lack of a local user; afterSession checks it to decide
     * whether to load the chat data.
     */
    private boolean LOAD_AFTER_SESSION = false;
    /**
     * Replaced each time the rating dialog opens, so showAdmobQualify always works with the ad of
     * the latest dialog.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        changeProfile = getIntent().getBooleanExtra("change_profile", false);

        if (changeProfile) {
            DrawerActivity.showChangeProfileSnackbar(this, findViewById(android.R.id.content), getString(R.string.notification_switch_offers));
        }

        // Reuses the fragment the FragmentManager restored after recreation; adding a new one
        // every time would stack duplicate fragments in the container.
        mChatFragment = getSupportFragmentManager().findFragmentById(R.id.chatView);
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.chatView, mChatFragment).commit();
        }

        // loadFromChat picks the other participant by comparing ids with the local user, so
        // without one the screen cannot load and goes to the inbox instead.
        if (ApplicationDataController.getInstance().getLocalUser() == null){
            LOAD_AFTER_SESSION = true;
            Intent intent = new Intent(this, InboxActivity.class);
            startActivity(intent);
            finish();
        }else {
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

        if (id == R.id.action_qualify) {

            // user stays null until loadFromChat has found the chat, so the tap is consumed
            // without any dialog.
            if (user == null) {
                return true;
            }
            ratings = ApplicationDataController.getInstance().getRatings();

            // A rating in either direction involving the other participant counts; the local user
            // is not checked.
            for (Rating r : ratings) {
                if (r.getUserFrom().getId().equals(user.getId()) || r.getUserTo().getId().equals(user.getId())) {
                    isRating = true;

                }
            }

            if (!isRating) {
                // The chat the header was loaded from, whether the screen was opened with
                // "ChatId" or with "RequestId".
                requests = ApplicationDataController.getInstance().getChatRequests(chatId);
                // An empty list means there is nothing to rate, so no dialog opens.
                if (requests.size() == 0) {
                    return true;
                }
                // With several requests the newest is rated; for example, requests updated at
                // times 100, 300 and 200 sort to 300, 200, 100, and the one at 300 is chosen.
                if (requests.size() > 1) {
                    setRequestItems();


                    request = (Request) mItems.get(0);
                } else {
                    request = requests.get(0);
                }

                openQualifyAlertDialog(request);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

                builder.setMessage(String.format(getResources().getString(R.string.qualify_is_rating), user.getName())).setTitle(R.string.qualify_zero_title);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();

                dialog.show();
            }

            return true;

        } else if (id == android.R.id.home) {
            if (changeProfile) {
                startActivity(new Intent(this, InboxActivity.class));
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts requests in place by updatedAt in descending order, then copies them into a fresh
     * mItems so the caller can read the newest at index 0.
     */
    private void setRequestItems() {
        mItems = new ArrayList<>();

        Collections.sort(this.requests, new Comparator<Request>() {
            @Override
            public int compare(Request o1, Request o2) {
                // Returns 1 when o1 is older, -1 when it is newer and 0 on a tie; comparing the
                // long values instead of subtracting them keeps the result within int range.
                return o1.getUpdatedAt().getTime() < o2.getUpdatedAt().getTime() ?
                        1 : (o1.getUpdatedAt().getTime() > o2.getUpdatedAt().getTime()) ? -1 : 0;
            }
        });


        for (Request r : this.requests) {
            mItems.add(r);
        }
    }

    /**
     * Builds and shows the rating dialog for the given request; the ad starts loading at the start
     * so it may be ready by the time the user presses Done.
     */
    private void openQualifyAlertDialog(final Request request) {

        mInterstitialAd = new InterstitialAd(this);

        if ("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
            mInterstitialAd.setAdUnitId(getString(R.string.chat_qualify_admob_unitid));
        } else {
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_admob_unitid_test));
        }

        mInterstitialAd.loadAd(AdHelper.getInstance().getAdRequest());

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        // A one-element array lets the anonymous listeners, which can only capture effectively
        // final locals, write the score; it starts at 0, so pressing Done without tapping a star
        // sends a score of 0.
        final int[] score = {0};

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.qualify_dialog, null);

        ImageView qualify_image = (ImageView) dialogLayout.findViewById(R.id.qualify_image);
        final TextView qualify_description = (TextView) dialogLayout.findViewById(R.id.qualify_description);
        TextView qualify_date = (TextView) dialogLayout.findViewById(R.id.qualify_date_text);
        final EditText qualify_message_text = (EditText) dialogLayout.findViewById(R.id.qualify_message_text);

        final ImageView star_one = (ImageView) dialogLayout.findViewById(R.id.start_image_one);
        final ImageView star_two = (ImageView) dialogLayout.findViewById(R.id.start_image_two);
        final ImageView star_three = (ImageView) dialogLayout.findViewById(R.id.start_image_three);
        final ImageView star_four = (ImageView) dialogLayout.findViewById(R.id.start_image_four);
        final ImageView star_five = (ImageView) dialogLayout.findViewById(R.id.start_image_five);

        // Each star listener turns on the stars up to itself and turns off the rest, then stores
        // that count as the score; for example, tapping the third star lights stars one to three,
        // dims four and five, and sets the score to 3.
        star_one.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String imageStarOff = "@drawable/star_rating_off";
                // The drawables are looked up by name through getIdentifier on every tap rather
                // than taken from the R class.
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
        // The fifth star needs only the "on" drawable because all five stars light up.
        star_five.setOnClickListener(new View.OnClickListener() {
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


        // A null or empty image URL leaves the image view with whatever the layout sets.
        if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
            Picasso.with(this).load(user.getImageUrl()).transform(new CircleTransform()).into(qualify_image);
        }

        // Keeps the first two words of the name, each followed by a space; for example, "Ana Maria
        // Lopez" becomes "Ana Maria " and a single word "Ana" becomes "Ana ".
        String[] temp = user.getName().split(" ");
        String shortName = "";

        for (int i = 0; i < temp.length; i++) {
            if (i < 2) {
                shortName = shortName + temp[i] + " ";
            }
        }


        Date date = Calendar.getInstance().getTime();

        // SimpleDateFormat without a locale argument uses the device's default locale, so the day
        // and month names follow the device language.
        DateFormat formatter = new SimpleDateFormat("EEE, MMM d - yyyy");
        String today = formatter.format(date);

        qualify_date.setText(today);

        Resources res = getResources();
        String description = String.format(res.getString(R.string.qualify_description), shortName);

        qualify_description.setText(description);

        // On Done the local user, the request, the typed comment and the current score go to the
        // API; only the success callback logs analytics and shows the ad.
        builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String comment = qualify_message_text.getText().toString();
                User userQualify = ApplicationDataController.getInstance().getLocalUser();

                Log.d("Rating", "requestId: " + request.getId());
                Log.d("Rating", "userId: " + userQualify);
                Log.d("Rating", "comment: " + comment);
                Log.d("Rating", "score: " + score[0]);

                // The controller gets the base context rather than the activity itself.
                APIController controller = new APIController(ChatActivity.this.getBaseContext());
                controller.qualify(userQualify, request, comment, score[0], new APIController.QualifyListener() {
                    @Override
                    public void onQualifyEvent(String qualify) {

                        // The two analytics events differ only in their last argument; both carry
                        // the score as a string.
                        MainApp.getInstance().logFirebaseAnalyticsEvent("" + score[0], "Zeeps calificados", "qualify", "Qualify");
                        MainApp.getInstance().logFirebaseAnalyticsEvent("" + score[0], "Zeeps calificados", "qualify", "");
                        showAdmobQualify();
                    }

                    @Override
                    public void onQualifyError(String error) {

                    }
                });

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });


        AlertDialog dialog = builder.create();

        // The custom layout is attached to the created dialog before show, so the stars and
        // comment box appear above the Done and Cancel buttons.
        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Shows the interstitial only when AdHelper allows ads; runOnUiThread makes the show happen on
     * the main thread whatever thread the API callback arrives on.
     */
    private void showAdmobQualify() {
        if (AdHelper.getInstance().showAds()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // If the ad has already loaded it is shown at once; otherwise a listener shows
                    // it as soon as loading finishes, so a slow load still ends in a display.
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
     * Completes the deferred load from onCreate when the activity had no local user at creation
     * time.
     */
    @Override
    protected void afterSession() {
        super.afterSession();
        if (LOAD_AFTER_SESSION){
            loadChatData();
        }

    }

    public void loadChatData() {

        // A "RequestId" extra takes precedence over "ChatId"; with neither extra, nothing is
        // loaded and user stays null.
        if (getIntent().hasExtra("RequestId")) {
            String requestId = getIntent().getExtras().getString("RequestId");
            // The request is looked up in the request map first and then in the accepted map; if
            // both miss, the header stays empty.
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);

            if(request == null){
                Log.e("LoadChatData", "Found request null");
                request = ApplicationDataController.getInstance().getZeepAcceptedHash().get(requestId);
            }

            if (request != null) {
                loadFromChat(request.getChatId());

            }
        } else if (getIntent().hasExtra("ChatId")) {
            loadFromChat(getIntent().getExtras().getString("ChatId"));
        }

    }

    /**
     * Fills the header from a request instead of a chat; it picks the other participant into a
     * local variable, not the user field, so it leaves the rate action's state unchanged.
     */
    @Deprecated
    private void loadFromRequest(final String requestId) {
        User user;
        Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
        if (request != null) {

            // A request missing either participant cannot give a header, so the screen returns to
            // the inbox.
            if (request.getUserFrom() == null || request.getUserTo() == null) {
                Intent intent = new Intent(this, InboxActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // If the local user sent the request, the other participant is the receiver, and the
            // reverse otherwise.
            if (request.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                user = request.getUserTo();
            } else {
                user = request.getUserFrom();
            }

            TextView chatUserName = (TextView) findViewById(R.id.chat_user_name);
            final ImageView chatUserImage = (ImageView) findViewById(R.id.chat_user_image);

            assert chatUserName != null;
            chatUserName.setText(TextHelper.capitalizeWord(user.getName()));

            if (user.getImageUrl() != null) {
                Picasso.with(this).load(user.getImageUrl()).transform(new CircleTransform()).into(chatUserImage);
            }

            final Activity activity = this;

            // open the offer's profile when the user clicks on the image
            chatUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile screen gets the same request id this method loaded, marked as
                    // accepted.
                    Intent intent = new Intent(activity, OfferProfileActivity.class);
                    intent.putExtra("RequestId", requestId);
                    intent.putExtra("IsAccepted", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Stores chatId before the lookup, so the field is set even when the chat is not in the map;
     * user and the header are set only when the chat is found.
     */
    private void loadFromChat(final String chatId) {
        this.chatId = chatId;

        Chat c = ApplicationDataController.getInstance().getChatHash().get(chatId);

        if (c != null) {
            // A chat without both participants sends the user to the inbox and finishes, leaving
            // user null.
            if (c.getUserOne() == null || c.getUserTwo() == null) {
                Intent intent = new Intent(this, InboxActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // For example, when the local user is userOne the header shows userTwo, and otherwise
            // userOne.
            if (c.getUserOne().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                user = c.getUserTwo();
            } else {
                user = c.getUserOne();
            }

            TextView chatUserName = (TextView) findViewById(R.id.chat_user_name);
            final ImageView chatUserImage = (ImageView) findViewById(R.id.chat_user_image);

            assert chatUserName != null;
            // The name is shown as stored, while loadFromRequest passes it through capitalizeWord.
            chatUserName.setText(user.getName());

            if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
                Picasso.with(this).load(user.getImageUrl()).transform(new CircleTransform()).into(chatUserImage);
            }

            final Activity activity = this;

            // show all the chat's offers when the user clicks on the image
            chatUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is fetched on each click, so the dialog reflects the chat's current
                    // requests, and which indexes into the same list the adapter displays.
                    final ArrayList<Request> list = ApplicationDataController.getInstance().getChatRequests(chatId);
                    OffersAdapter offersAdapter =
                            new OffersAdapter(activity,
                                    R.layout.offer_item, list);
                    new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                            .setAdapter(offersAdapter,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            // The tapped offer's own request id is passed to the
                                            // profile screen, marked as accepted like in
                                            // loadFromRequest.
                                            Request request = list.get(which);
                                            Intent intent = new Intent(activity, OfferProfileActivity.class);
                                            intent.putExtra("RequestId", request.getId());
                                            intent.putExtra("IsAccepted", true);
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setTitle(R.string.select_offer_dialog_title)
                            .setCancelable(true)
                            .show();

                }
            });
        }
    }
}
