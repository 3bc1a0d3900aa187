/*
 * Shows another user's currency-exchange remittance with its owner's profile, and lets the local
 * user start or accept a zeep for it. onCreateView binds the views and calls setupData, which
 * reads the launching intent's extras to choose MODE and to resolve mRemittance and mUser from
 * ApplicationDataController's caches. It then fills the currency, exchange-rate and user sections;
 * the distance and, while initial data is still loading, the rate arrive later through callbacks.
 * The public Zeep method branches on MODE: in offer mode it finds or creates a matching remittance
 * of the local user, checks for an earlier request or chat, then collects a start message in
 * sendZeep and sends it; in request mode it accepts the stored request. Results go back through a
 * ZeepListener, and the rate listener registered on the singleton is removed in onDestroyView.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.RemittanceController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.ExchangeRate;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ChatRemittanceActivity;
import com.zenmelor.app.ui.activities.LoginInitActivity;
import com.zenmelor.app.ui.activities.ProfileActivity;
import com.zenmelor.app.ui.activities.RemittanceProfileActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RemittanceProfileFragment extends Fragment {
    public static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Values for MODE: offer when the activity was opened with a RemittanceId extra, request when
     * it was opened with a RequestId extra.
     */
    public static final int MODE_OFFER = 0;
    public static final int MODE_REQUEST = 1;
    private TextView mLastActivity;
    private TextView mNeededCurrencyIso;
    private TextView mNeededCurrencyName;
    private TextView mNeededCountryName;
    private TextView mNeededCurrencySymbol;
    private TextView mOfferedCurrencyIso;
    private TextView mOfferedCurrencyName;
    private TextView mOfferedCountryName;
    private TextView mOfferedCurrencySymbol;
    private TextView mExchangeRateDate;
    private TextView mExchangeRateText;
    private TextView mOfferDistance;
    private LinearLayout mOfferDistanceLayout;
    private ImageView mUserImage;
    private ImageView mTypeUser;
    private ImageView imgPaidVerifiedUser;
    private ImageView mUserCountry;
    private TextView mUserNameText;
    private ImageView mOfferUserVerifications;
    private TextView mZeepStartMessage;
    private LinearLayout mZeepStartMessageLayout;
    private TextView mUserLanguagesText;
    private ImageView mUserEmailVerifiedImage;
    private ImageView mUserPhoneVerifiedImage;
    private ImageView mUserFacebookVerifiedImage;
    private ImageView mUserGoogleVerifiedImage;
    private ImageView mUserTwitterVerifiedImage;
    private TextView mUserNotVerifiedText;
    private RelativeLayout mLoadingScreen;
    private LinearLayout mlinearLayoutImageUser;
    private ImageButton mZeepButton;
    /**
     * Indexed by mUser.getVerified() in fillUserData; the six entries cover counts 0 to 5, with 5
     * showing the full badge, and any other value throws ArrayIndexOutOfBoundsException.
     */
    private int[] mVerificationsImages = new int[]{R.drawable.ic_verification_number_0,
            R.drawable.ic_verification_number_1,
            R.drawable.ic_verification_number_2,
            R.drawable.ic_verification_number_3,
            R.drawable.ic_verification_number_4,
            R.drawable.ic_verification_number_full};
    /**
     * The counterpart's remittance and its owner, both set in setupData; nearly every other method
     * reads them, so setupData has to run before any of them.
     */
    private Remittance mRemittance;
    private User mUser;

    /**
     * Stays -1 until setupData picks a mode; with -1, Zeep does nothing after its login check
     * because neither branch matches.
     */
    private int MODE = -1;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mRateInitDataListener;

    /**
     * Outcome callbacks for Zeep: onZeepEvent carries a display message, an optional request id
     * and whether a chat should start; onZeepError carries a message, which is the empty string
     * when the user cancels the start-message dialog.
     */
    public interface ZeepListener{
        void onZeepEvent(String message, @Nullable String idRequest, boolean startChat);
        void onZeepError(String error);
    }

    /**
     * Called when the user confirms the "zeep sent" dialog, passing on the id of the request that
     * was created.
     */
    public interface OpenDialogZeepSend {
        void openDialog(@Nullable String requestId);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process restore.
     */
    public RemittanceProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_remittance_profile, container,false);
        mLastActivity = (TextView) v.findViewById(R.id.userLastActivity);
        mNeededCurrencyIso = (TextView) v.findViewById(R.id.neededCurrencyIso);
        mNeededCurrencyName = (TextView) v.findViewById(R.id.neededCurrencyName);
        mNeededCountryName = (TextView) v.findViewById(R.id.neededCountryName);
        mNeededCurrencySymbol = (TextView) v.findViewById(R.id.neededCurrencySymbol);
        mOfferedCurrencyIso = (TextView) v.findViewById(R.id.offeredCurrencyIso);
        mOfferedCurrencyName = (TextView) v.findViewById(R.id.offeredCurrencyName);
        mOfferedCountryName = (TextView) v.findViewById(R.id.offeredCountryName);
        mOfferedCurrencySymbol = (TextView) v.findViewById(R.id.offeredCurrencySymbol);
        mOfferDistanceLayout = (LinearLayout) v.findViewById(R.id.offerDistanceLayout);
        mOfferDistance = (TextView) v.findViewById(R.id.offerDistance);

        mExchangeRateDate = (TextView) v.findViewById(R.id.exchangeRateDate);
        mExchangeRateText = (TextView) v.findViewById(R.id.exchangeRateText);
        mUserImage = (ImageView) v.findViewById(R.id.userImage);
        mTypeUser = (ImageView)v.findViewById(R.id.imgTypeUser);
        imgPaidVerifiedUser=(ImageView) v.findViewById(R.id.imgPaidVerifiedUser);
        mUserCountry = (ImageView) v.findViewById(R.id.userCounty);
        mUserNameText = (TextView) v.findViewById(R.id.user_name_text);
        mOfferUserVerifications = (ImageView) v.findViewById(R.id.offerUserVerifications);
        mZeepStartMessageLayout = (LinearLayout) v.findViewById(R.id.start_zeep_layout);
        // Hidden by default; setupData shows it only for a received request that carries a
        // non-empty start message.
        mZeepStartMessageLayout.setVisibility(View.GONE);
        mZeepStartMessage = (TextView) v.findViewById(R.id.zeep_start_message);

        mUserLanguagesText = (TextView) v.findViewById(R.id.languagesText);
        mUserEmailVerifiedImage = (ImageView) v.findViewById(R.id.emailVerified);
        mUserPhoneVerifiedImage = (ImageView) v.findViewById(R.id.phoneVerified);
        mUserFacebookVerifiedImage = (ImageView) v.findViewById(R.id.facebookVerified);
        mUserGoogleVerifiedImage = (ImageView) v.findViewById(R.id.googleVerified);
        mUserTwitterVerifiedImage = (ImageView) v.findViewById(R.id.twitterVerified);
        mUserNotVerifiedText = (TextView) v.findViewById(R.id.notVerifiedText);
        mLoadingScreen = (RelativeLayout) v.findViewById(R.id.loadingScreen);


        // Unless the app runs in guest mode, a missing local user sends the user to the timeline
        // and finishes this activity.
        if(!((MainApp)getActivity().getApplication()).isWithoutLogin() && ApplicationDataController.getInstance().getLocalUser()==null){
            Intent intent = new Intent(getActivity(), TimeLineActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        mlinearLayoutImageUser=(LinearLayout)v.findViewById(R.id.linearLayout_image_user);
        // Opens the owner's profile keyed by the remittance id; by click time mRemittance has been
        // set by setupData.
        mlinearLayoutImageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("RemittanceId",mRemittance.getId());
                startActivity(intent);
            }
        });
        setupData();

        return v;
    }

    private void setupData(){
        // Assumes the intent has extras; a RequestId takes precedence over a RemittanceId when
        // both are present.
        if(getActivity().getIntent().getExtras().containsKey("RequestId")) {
            String requestId = getActivity().getIntent().getExtras().getString("RequestId");
            // The request comes from the in-memory request cache by id; the branches below read
            // its users and transactions.
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
            MODE = MODE_REQUEST;
            // IsSent means the local user sent the request, so the counterpart is the "to" side;
            // the activity's action button is hidden.
            if(getActivity().getIntent().getExtras().containsKey("IsSent")) {
                ((RemittanceProfileActivity)getActivity()).hideFab();
                mRemittance = (Remittance)request.getTransactionTo();
                mUser = request.getUserTo();
                fillTransactionDistance();

            } else if(getActivity().getIntent().getExtras().containsKey("IsReceived")) {
                ((RemittanceProfileActivity)getActivity()).setAcceptZeepButton();
                // The start message is shown in quotes only when it is neither null nor empty.
                if(request.getStartMessage() != null && !request.getStartMessage().equals("")) {
                    mZeepStartMessage.setText("\""+request.getStartMessage()+"\"");
                    mZeepStartMessageLayout.setVisibility(View.VISIBLE);
                }
                mRemittance = (Remittance)request.getTransactionFrom();
                mUser = request.getUserFrom();
                fillTransactionDistance();
            } else if(getActivity().getIntent().getExtras().containsKey("IsAccepted")) {
                ((RemittanceProfileActivity)getActivity()).hideFab();
                // For an accepted request the local user may be on either side: when the local
                // user is userTo, the "from" side is the counterpart, otherwise the "to" side is.
                if (request.getUserTo().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                    mRemittance = (Remittance) request.getTransactionFrom();
                    mUser = request.getUserFrom();
                } else {
                    mRemittance = (Remittance) request.getTransactionTo();
                    mUser = request.getUserTo();
                }
                fillTransactionDistance();
            }
            // Puts the counterpart's remittance into the search cache so that later lookups by its
            // id find it.
            ApplicationDataController.getInstance().getSearchRemittanceHash().put(mRemittance.getId(), mRemittance);
        } else if(getActivity().getIntent().getExtras().containsKey("RemittanceId")) {
            MODE = MODE_OFFER;
            String remittanceId = getActivity().getIntent().getExtras().getString("RemittanceId");
            // In offer mode the remittance must already be in the search cache; when it is missing
            // the activity closes and nothing is filled.
            mRemittance = ApplicationDataController.getInstance().getSearchRemittanceHash().get(remittanceId);
            if(mRemittance == null) {
                getActivity().finish();
                return;
            }
            ApplicationDataController.getInstance().getSearchRemittanceHash().put(remittanceId, mRemittance);
            if(mRemittance != null) {
                mUser = mRemittance.getCreatedBy();
                // false because a cached offer distance is already in kilometres, while
                // fillTransactionDistance passes metres from the API.
                fillOfferDistance(false);
            }
        }
        // All three fill steps dereference mRemittance and mUser, so they run only after a branch
        // above has set both.
        fillCurrencies();
        findExchangeRate();
        fillUserData();
    }

    private void fillTransactionDistance() {
        // Placeholder shown until the asynchronous distance request answers.
        mOfferDistance.setText("-.-- Km");
        APIController apiController = new APIController(MainApp.getInstance().getApplicationContext());
        // Asks the API for the distance between the local user and the remittance; the result is
        // text that fillOfferDistance(true) reads as metres.
        apiController.getDistance(ApplicationDataController.getInstance().getLocalUser(), mRemittance, new APIController.currentDistanceListener(){
            @Override
            public void onCurrentDistanceEvent(String distance) {
                // Text that cannot be parsed leaves -1, which fillOfferDistance treats as unknown
                // and hides.
                double distData = -1.0;
                try {
                    distData = Double.parseDouble(distance);
                } catch(Exception e) {

                }
                mRemittance.setDistance(distData);
                fillOfferDistance(true);
            }
            @Override
            public void onCurrentDistanceError(String error) {
                // On a failed request the distance is marked unknown, so the distance row is
                // hidden.
                mRemittance.setDistance(-1.0);
                fillOfferDistance(true);
            }
        });
    }
    /**
     * Runs on the UI thread because it is also called from network callbacks, and does nothing
     * once the fragment has no activity.
     */
    private void fillOfferDistance(boolean isMeters){
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    double distData = mRemittance.getDistance();
                    // A negative distance means unknown, so the whole distance row is hidden
                    // rather than showing a wrong value.
                    if(distData<0){
                        mOfferDistanceLayout.setVisibility(View.GONE);
                    } else {
                        mOfferDistanceLayout.setVisibility(View.VISIBLE);
                        if(isMeters) {
                            // Converts metres to kilometres, then rounds to two decimals; for
                            // example 2718 m becomes 2.718, then 271.8 rounds to 272, giving "2.72
                            // Km".
                            distData /= 1000;
                        }
                        distData = Math.round(distData * 100.0) / 100.0;
                        // The default locale decides the decimal separator, so some devices show a
                        // comma.
                        mOfferDistance.setText(String.format(Locale.getDefault(), "%.2f Km", distData));
                    }
                }
            });
        }
    }


    private void fillCurrencies(){
        Calendar c = Calendar.getInstance();
        // Relative time from the remittance's last update to now; minResolution 0 allows any unit,
        // and the abbreviated flag gives short forms such as minutes instead of full words.
        CharSequence s = DateUtils.getRelativeTimeSpanString(mRemittance.getUpdatedAt().getTime(),
                c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        // Lower-case the Spanish relative-time prefix inside the sentence
        String textLastActivity = getString(R.string.timeline_user_last_activity, s).replace("Hace","hace");
        mLastActivity.setText(textLastActivity);
        // The needed and offered ISO codes, names and country names are read from the remittance's
        // currency and country objects, none of which is null-checked.
        mNeededCurrencyIso.setText(mRemittance.getCurrencyNeeded().getIso());
        mNeededCurrencyName.setText(mRemittance.getCurrencyNeeded().getName());
        mNeededCountryName.setText(mRemittance.getCountryNeeded().getName());

        mOfferedCurrencyIso.setText(mRemittance.getCurrencyOffered().getIso());
        mOfferedCurrencyName.setText(mRemittance.getCurrencyOffered().getName());
        mOfferedCountryName.setText(mRemittance.getCountryOffered().getName());


        mNeededCurrencySymbol.setText(mRemittance.getCurrencyNeeded().getSymbol());
        mOfferedCurrencySymbol.setText(mRemittance.getCurrencyOffered().getSymbol());
        // The same bold font from the app's assets is applied to both currency symbols; it is
        // loaded again on each call.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/arialbd.ttf");
        mOfferedCurrencySymbol.setTypeface(face);
        mNeededCurrencySymbol.setTypeface(face);

        // Currencies flagged as having a long symbol get a fixed 26sp size; the others keep the
        // size from the layout.
        if (mRemittance.getCurrencyNeeded().isLongSymbol()) {
            mNeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }

        if (mRemittance.getCurrencyOffered().isLongSymbol()) {
            mOfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
    }

    private void findExchangeRate() {
        // While initial data is still loading, the rate lookup waits for a listener; otherwise it
        // runs at once in the else branch.
        if(ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            // Any earlier listener is removed first, so repeated calls never leave more than one
            // of these listeners on the singleton.
            ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
            mRateInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    Currency currencyNeeded = mRemittance.getCurrencyNeeded();
                    Currency currencyOffered = mRemittance.getCurrencyOffered();
                    ExchangeRate er;
                    // The rate table is keyed by the offered currency's reference id when it has
                    // one, otherwise by its ISO code.
                    if (currencyOffered.getIdCurrencyReference() != null) {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(currencyOffered.getIdCurrencyReference());
                    } else {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(currencyOffered.getIso());
                    }

                    // With no matching rate, the rate text and date keep what the layout gave
                    // them.
                    if (er != null) {
                        mExchangeRateText.setText(er.getRate(currencyOffered, currencyNeeded, false, true));
                        // Pattern is full weekday, a comma, full month name and day of month; the
                        // first character is then uppercased because some locales give lowercase
                        // weekday names.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                        String dateString = dateFormat.format(er.getCreatedAt());
                        dateString = dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
                        mExchangeRateDate.setText(dateString);
                    }
                }
                // Load errors are ignored, leaving the rate section unfilled.
                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mRateInitDataListener);
        } else {
            // Same lookup and formatting as the deferred listener above, done synchronously
            // because the rate table is already loaded.
            Currency currencyNeeded = mRemittance.getCurrencyNeeded();
            Currency currencyOffered = mRemittance.getCurrencyOffered();
            ExchangeRate er;
            if (currencyOffered.getIdCurrencyReference() != null) {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(currencyOffered.getIdCurrencyReference());
            } else {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(currencyOffered.getIso());
            }

            if (er != null) {
                mExchangeRateText.setText(er.getRate(currencyOffered, currencyNeeded, false, true));
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                String dateString = dateFormat.format(er.getCreatedAt());
                dateString = dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
                mExchangeRateDate.setText(dateString);
            }
        }

    }

    /**
     * Each verification icon is only ever switched to visible here, never hidden, so their
     * starting visibility comes from the layout.
     */
    private void fillUserData(){
        mUserNameText.setText(TextHelper.capitalizeWord(mUser.getName()));
        mUserLanguagesText.setText(mUser.getLanguages());

        if (mUser.isEmailVerified()) {
            mUserEmailVerifiedImage.setVisibility(View.VISIBLE);
        }
        if (mUser.isPhoneVerified()) {
            mUserPhoneVerifiedImage.setVisibility(View.VISIBLE);
        }
        if (mUser.isFbVerified()) {
            mUserFacebookVerifiedImage.setVisibility(View.VISIBLE);
        }
        if (mUser.isGoogleVerified()) {
            mUserGoogleVerifiedImage.setVisibility(View.VISIBLE);
        }
        if (mUser.isTwitterVerified()) {
            mUserTwitterVerifiedImage.setVisibility(View.VISIBLE);
        }
        // Unlike the other badges, the paid badge is set explicitly in both directions.
        if(mUser.isPaidVerified()){
            imgPaidVerifiedUser.setVisibility(View.VISIBLE);
        }else{
            imgPaidVerifiedUser.setVisibility(View.GONE);
        }
        if (!mUser.isVerified()) {
            mUserNotVerifiedText.setVisibility(View.VISIBLE);
        }
        // Flag drawables are found by name from the lower-cased three-letter country code, for
        // example "ESP" gives "ic_flag_esp"; a positive id counts as found, otherwise the image is
        // left unchanged.
        int resource_id = ResourceFinder.getResourceId("ic_flag_" + mUser.getCountry().getIsoCode3().toLowerCase());
        if (resource_id > 0) {
            mUserCountry.setImageResource(resource_id);
        }
        int resource_id_type_user;
        // Chooses the legal-entity or person icon by name; this id is applied without the positive
        // check used for the flag.
        if(mUser.isJuridicUser()){
            resource_id_type_user=ResourceFinder.getResourceId("juridico_offer");
        }else{
            resource_id_type_user=ResourceFinder.getResourceId("persona_offer");
        }
        mTypeUser.setImageResource(resource_id_type_user);
        // Picasso loads the photo asynchronously and crops it to a circle; a null or empty URL
        // keeps the layout's placeholder.
        if(mUser.getImageUrl() != null && !mUser.getImageUrl().equals("")) {
            Picasso.with(getActivity())
                    .load(mUser.getImageUrl())
                    .transform(new CircleTransform())
                    .into(mUserImage);
        }
        mOfferUserVerifications.setImageResource(mVerificationsImages[mUser.getVerified()]);
    }

    public void Zeep(final ZeepListener listener){
        // In guest mode the user is sent to login instead; CLEAR_TASK with NEW_TASK drops the
        // current activity stack.
        if(((MainApp)getActivity().getApplication()).isWithoutLogin()) {
            Intent intent = new Intent(getActivity(), LoginInitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Check whether a zeep was already sent to this user for the same countries and currencies.
            if (MODE == MODE_OFFER) {
                ArrayList<Remittance> userRemittances = ApplicationDataController.getInstance().getRemittances();
                final Currency currencyNeeded = mRemittance.getCurrencyNeeded();
                final Currency currencyOffered = mRemittance.getCurrencyOffered();
                final Country countryNeeded = mRemittance.getCountryNeeded();
                final Country countryOffered = mRemittance.getCountryOffered();
                // A non-negative position means an entry in getRemittances matches the displayed
                // remittance's countries and currencies, and that entry is used as the sending
                // side.
                final int position = ApplicationDataController.getInstance().indexOfRemittance(countryOffered,currencyOffered,countryNeeded, currencyNeeded);
                if (position >= 0) {
                    final Remittance remittance = userRemittances.get(position);

                    // The counterpart's user id is checked together with the pair; an existing
                    // request produces the zeep_already_sent error and nothing is sent.
                    if (ApplicationDataController.getInstance().existRequest(countryOffered, currencyOffered, countryNeeded, currencyNeeded, mRemittance.getCreatedBy().getId())) {
                        Log.d("Send Zeep", "remittanceFrom: " + remittance.getId());
                        Log.d("Send Zeep", "userFrom: " + remittance.getCreatedBy().getId());
                        Log.d("Send Zeep", "remittanceTo: " + mRemittance.getId());
                        Log.d("Send Zeep", "userTo: " + mRemittance.getCreatedBy().getId());
                        listener.onZeepError(getContext().getString(R.string.zeep_already_sent));
                    } else {
                        // Check if you already have chat with that user.
                        if(ApplicationDataController.getInstance().existRemittanceChatWithUser(mRemittance.getCreatedBy().getId())) {
                            Activity activity = getActivity();
                            // When a chat already exists, OK opens it and finishes this activity,
                            // while Cancel only hides the loading screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                            builder.setMessage(R.string.dialog_chat_started_message).setTitle(R.string.dialog_chat_started_title);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openChatWithUser(mRemittance.getCreatedBy().getId());
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mLoadingScreen.setVisibility(View.GONE);
                                }
                            });
                            builder.show();

                        } else {
                            // sendZeep hides this loading screen again before it shows its message
                            // dialog.
                            mLoadingScreen.setVisibility(View.VISIBLE);
                            sendZeep(getContext(), remittance, listener, false);
                        }
                    }
                } else {
                    // With no matching remittance, a new one is built as the mirror of the
                    // displayed one: it needs what the counterpart offers and offers what the
                    // counterpart needs, in the same countries.
                    final Remittance remittance = new Remittance();
                    remittance.setCreatedBy(ApplicationDataController.getInstance().getLocalUser());
                    remittance.setCurrencyNeeded(currencyOffered);
                    remittance.setCountryNeeded(countryOffered);
                    remittance.setCurrencyOffered(currencyNeeded);
                    remittance.setCountryOffered(countryNeeded);
                    // Its status is taken from the status cache under the key used here, and is
                    // null if that key is absent.
                    Status status = ApplicationDataController.getInstance().getStatusHash().get("SE");
                    remittance.setStatus(status);
                    // Before anything is created, the duplicate-request check runs on the same
                    // pair and counterpart as in the other branch.
                    if (ApplicationDataController.getInstance().existRequest(countryOffered,currencyOffered,countryNeeded, currencyNeeded, mRemittance.getCreatedBy().getId())) {
                        Log.d("Send Zeep", "remittanceFrom: " + remittance.getId());
                        Log.d("Send Zeep", "userFrom: " + remittance.getCreatedBy().getId());
                        Log.d("Send Zeep", "remittanceTo: " + remittance.getId());
                        Log.d("Send Zeep", "userTo: " + remittance.getCreatedBy().getId());
                        listener.onZeepError(getContext().getString(R.string.zeep_already_sent));
                    } else {
                        // Both the current and the initial geopoint come from the local user's
                        // stored location.
                        remittance.setGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                        remittance.setInitialGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                        mLoadingScreen.setVisibility(View.VISIBLE);
                        // Creates the remittance on the server first; the callback's remittance
                        // parameter shadows the local one, so sendZeep gets the instance the
                        // server returned.
                        RemittanceController.create(remittance, new RemittanceController.onGetRemittanceListener() {
                            @Override
                            public void onGetRemittanceEvent(Remittance remittance) {
                                // Once creation succeeds, the same existing-chat check and dialog
                                // as above run.
                                if(ApplicationDataController.getInstance().existRemittanceChatWithUser(mRemittance.getCreatedBy().getId())) {
                                    Activity activity = getActivity();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                                    builder.setMessage(R.string.dialog_chat_started_message).setTitle(R.string.dialog_chat_started_title);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openChatWithUser(mRemittance.getCreatedBy().getId());
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mLoadingScreen.setVisibility(View.GONE);
                                        }
                                    });
                                    builder.show();
                                } else {
                                    sendZeep(getContext(), remittance, listener, false);
                                }
                            }
                            @Override
                            public void onGetRemittanceError(String error) {
                                // hideLoadingScreen posts to the UI thread because this callback
                                // may arrive on another thread.
                                hideLoadingScreen();
                                listener.onZeepError(error);
                            }
                        });
                    }
                }
            } else if (MODE == MODE_REQUEST) {
                mLoadingScreen.setVisibility(View.VISIBLE);
                // The request is looked up again from the intent id rather than kept from
                // setupData.
                String requestId = getActivity().getIntent().getExtras().getString("RequestId");
                Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
                APIController apiController = new APIController(getContext());
                apiController.acceptRemittanceZeep(request, new APIController.AcceptZeepListener() {
                    @Override
                    public void onZeepAcceptEvent(String requestId) {
                        hideLoadingScreen();
                        // A successful accept always asks the listener to start a chat, passing
                        // the request id returned by the API.
                        listener.onZeepEvent(getContext().getString(R.string.zeep_accepted), requestId, true);
                    }
                    @Override
                    public void onZeepAcceptError(String error) {
                        hideLoadingScreen();
                        listener.onZeepError(error);
                    }
                });
            }
        }
    }

    /**
     * Safe to call from network callbacks, since it posts the visibility change to the UI thread;
     * it needs the fragment to still have an activity.
     */
    private void hideLoadingScreen(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the start-message dialog, which shows the counterpart's photo, name and currency
     * pair; the send happens only when OK is pressed.
     */
    private void sendZeep(final Context context, final Remittance remittance, final ZeepListener listener, final boolean isChat){
            mLoadingScreen.setVisibility(View.GONE);
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.start_zeep_message_dialog, null);
            TextView start_message_name = (TextView) dialogLayout.findViewById(R.id.start_zeep_message_name);
            TextView start_message_offer = (TextView) dialogLayout.findViewById(R.id.start_zeep_message_offer);
            ImageView start_message_image = (ImageView) dialogLayout.findViewById(R.id.start_zeep_message_image);
            TextView start_message_description = (TextView) dialogLayout.findViewById(R.id.start_zeep_message);
            if (mUser.getImageUrl() != null && !mUser.getImageUrl().equals("")) {
                Picasso.with(getActivity())
                        .load(mUser.getImageUrl())
                        .transform(new CircleTransform())
                        .into(start_message_image);
            }
            // The short name keeps at most the first two space-separated words, each followed by a
            // space; "A B C" becomes "A B ".
            String[] temp = mUser.getName().split(" ");
            String shortName = "";
            for(int i=0; i<temp.length ; i++){
                if (i<2){
                    shortName += temp[i] + " ";
                }
            }
            Resources res = getResources();
            String description = String.format(res.getString(R.string.start_zeep_message_description), shortName);
            start_message_description.setText(description);
            start_message_name.setText(mUser.getName());
            // The pair is shown as the displayed remittance's offered ISO, then a separator
            // string, then its needed ISO.
            start_message_offer.setText(mRemittance.getCurrencyOffered().getIso() + getString(R.string.currency_text_separator) + mRemittance.getCurrencyNeeded().getIso());
            final EditText start_message_text = (EditText) dialogLayout.findViewById(R.id.start_zeep_message_text);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mLoadingScreen.setVisibility(View.VISIBLE);
                    Log.d("Send Zeep", "remittanceFrom: " + remittance.getId());
                    Log.d("Send Zeep", "userFrom: " + remittance.getCreatedBy().getId());
                    Log.d("Send Zeep", "remittanceTo: " + mRemittance.getId());
                    Log.d("Send Zeep", "userTo: " + mRemittance.getCreatedBy().getId());
                    // The typed message may be empty; it is sent as it is.
                    String startMessage = start_message_text.getText().toString();
                    APIController apiController = new APIController(context);
                    // remittance is the sending side and mRemittance the counterpart's side of the
                    // request.
                    apiController.sendRemittanceZeep(remittance, mRemittance, startMessage, new APIController.SendZeepListener() {
                        @Override
                        public void onZeepSentEvent(final String requestId) {
                            // Log the needed and offered currencies to Firebase Analytics
                            MainApp.getInstance().logFirebaseAnalyticsEvent(remittance.getCurrencyNeeded().getIso(), remittance.getCurrencyNeeded().getName(), "monedas buscadas", "Exchange");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(remittance.getCurrencyOffered().getIso(), remittance.getCurrencyOffered().getName(), "monedas ofertadas", "Exchange");

                            // The same two events are logged a second time, with an empty last
                            // argument.
                            MainApp.getInstance().logFirebaseAnalyticsEvent(remittance.getCurrencyNeeded().getIso(), remittance.getCurrencyNeeded().getName(), "monedas buscadas", "");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(remittance.getCurrencyOffered().getIso(), remittance.getCurrencyOffered().getName(), "monedas ofertadas", "");

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingScreen.setVisibility(View.GONE);
                                    // Both calls to sendZeep in this class pass isChat false, so
                                    // the listener receives a null request id here.
                                    openDialogZeepSended(requestId, isChat, listener, new OpenDialogZeepSend() {
                                        @Override
                                        public void openDialog(@Nullable String requestId) {
                                            if (isChat) {
                                                listener.onZeepEvent(context.getString(R.string.zeep_sent), requestId, isChat);
                                            } else {
                                                listener.onZeepEvent(context.getString(R.string.zeep_sent), null, false);
                                            }
                                        }
                                    });
                                }
                            });

                        }
                        @Override
                        public void onZeepSentError(String error) {
                            // Send errors go straight to the listener.
                            listener.onZeepError(error);
                        }
                    });
                    // The dialog closes as soon as the request starts; the outcome arrives later
                    // through the callbacks above.
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mLoadingScreen.setVisibility(View.GONE);
                    // An empty message is how a cancel is reported to the listener.
                    listener.onZeepError("");
                    dialog.cancel();
                }
            });

            // The custom layout is set on the built dialog, and touches outside it do not close
            // it.
            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
    }

    private void openChatWithUser(String userId) {
        // The chat id comes from the cached remittance chats for that user; this activity is
        // finished so that Back does not return to the profile.
        String chatId = ApplicationDataController.getInstance().getChatRemittanceId(userId);
        Intent intent = new Intent(getContext(), ChatRemittanceActivity.class);
        intent.putExtra("ChatId",chatId);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Confirmation shown after a successful send; any exception while building it, such as a
     * NullPointerException once the fragment has no activity, is reported through onZeepError with
     * its message.
     */
    private void openDialogZeepSended(final String idRequest, boolean isChat, final ZeepListener listener, final OpenDialogZeepSend listerOpen) {
        try {
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.zeep_send_message_dialog, null);
            TextView send_zeep_message_description = (TextView) dialogLayout.findViewById(R.id.sent_zeep_message_text);
            String[] temp = mUser.getName().split(" ");
            String shortName = "";
            for(int i=0; i<temp.length ; i++){
                if (i<2){
                    shortName += temp[i] + " ";
                }
            }

            Resources res = getResources();
            String description = String.format(res.getString(R.string.send_zeep_message_description), shortName);
            send_zeep_message_description.setText(description);
            // There is only a confirm button, which forwards the request id to the caller's
            // callback.
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listerOpen.openDialog(idRequest);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            listener.onZeepError(e.getMessage());
        }

    }

    /**
     * True whenever the screen was opened with a RequestId, whichever of the sent, received or
     * accepted variants it was.
     */
    public boolean isRequestReceived() {
        return MODE == MODE_REQUEST;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the deferred rate listener so that the singleton no longer calls into this
        // fragment's views after they are gone.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
    }
}
