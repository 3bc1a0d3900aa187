/*
 * Shows one exchange offer, or one request between two offers, with the other user's profile, the
 * two currencies, the distance and the exchange rate, and lets the local user send a zeep or
 * accept one. setupData reads the host activity's intent: "RequestId" switches to request mode and
 * picks the other side's transaction and user from the stored request, while "TransactionId"
 * switches to offer mode and loads the offer from the shared search hash or, after a deep link,
 * from TransactionController. Once mTransaction and mUser are set, completeFillData fills the
 * currency, rate and user views. Zeep acts on the button press: in offer mode it finds or creates
 * the local user's matching deal, checks for an earlier request or an open chat, and then sendZeep
 * collects a start message and calls the API. While the ApplicationDataController singleton is
 * still loading its initial data, a rate listener is registered on it and taken off again in
 * onDestroyView.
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.TransactionController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.ExchangeRate;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ChatActivity;
import com.zenmelor.app.ui.activities.LoginInitActivity;
import com.zenmelor.app.ui.activities.OfferProfileActivity;
import com.zenmelor.app.ui.activities.ProfileActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class OfferProfileFragment extends Fragment {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Values for MODE; setupData picks one from the intent, and Zeep and isRequestReceived branch
     * on it.
     */
    public static final int MODE_OFFER = 0;
    public static final int MODE_REQUEST = 1;

    private TextView mUserNameText;
    private TextView mUserNotVerifiedText;
    private TextView mLastActivity;
    private TextView mNeededCurrencyIso;
    private TextView mNeededCurrencyName;
    private TextView mNeededCurrencySymbol;
    private TextView mOfferedCurrencyIso;
    private TextView mOfferedCurrencyName;
    private TextView mOfferedCurrencySymbol;
    private TextView mOfferDistance;
    private TextView mExchangeRateText;
    private TextView mExchangeRateDate;
    private ImageView mUserImage;
    private ImageView mTypeUser;
    private ImageView mUserCountry;
    private ImageView imgPaidVerifiedUser;
    private ImageView mUserEmailVerifiedImage;
    private ImageView mUserPhoneVerifiedImage;
    private ImageView mUserFacebookVerifiedImage;
    private ImageView mUserGoogleVerifiedImage;
    private ImageView mUserTwitterVerifiedImage;
    private ImageView mOfferUserVerifications;
    private TextView mUserLanguagesText;
    private TextView mZeepStartMessage;
    private LinearLayout mZeepStartMessageLayout;
    private LinearLayout mOfferDistanceLayout;

    private LinearLayout mlinearLayoutImageUser;
    private RelativeLayout mLoadingScreen;

    private Transaction mTransaction;
    private User mUser;
    /**
     * Badge drawables indexed by mUser.getVerified() in fillUserData, so that value must lie
     * between 0 and 5; the last entry is the full badge.
     */
    private int[] mVerificationsImages = {R.drawable.ic_verification_number_0,
            R.drawable.ic_verification_number_1,
            R.drawable.ic_verification_number_2,
            R.drawable.ic_verification_number_3,
            R.drawable.ic_verification_number_4,
            R.drawable.ic_verification_number_full};

    /**
     * Stays -1 until setupData finds "RequestId" or "TransactionId"; with -1 and a logged-in user,
     * Zeep does nothing and never calls its listener.
     */
    private int MODE = -1;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mRateInitDataListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, since the fragment hands the view back and the framework attaches it.
        View v = inflater.inflate(R.layout.fragment_offer_profile, container, false);

        mLastActivity = (TextView) v.findViewById(R.id.userLastActivity);
        mNeededCurrencyIso = (TextView) v.findViewById(R.id.neededCurrencyIso);
        mNeededCurrencyName = (TextView) v.findViewById(R.id.neededCurrencyName);
        mNeededCurrencySymbol = (TextView) v.findViewById(R.id.neededCurrencySymbol);
        mOfferedCurrencyIso = (TextView) v.findViewById(R.id.offeredCurrencyIso);
        mOfferedCurrencyName = (TextView) v.findViewById(R.id.offeredCurrencyName);
        mOfferedCurrencySymbol = (TextView) v.findViewById(R.id.offeredCurrencySymbol);
        mOfferDistanceLayout = (LinearLayout) v.findViewById(R.id.offerDistanceLayout);
        mOfferDistance = (TextView) v.findViewById(R.id.offerDistance);
        mExchangeRateDate = (TextView) v.findViewById(R.id.exchangeRateDate);
        mExchangeRateText = (TextView) v.findViewById(R.id.exchangeRateText);
        mUserImage = (ImageView) v.findViewById(R.id.userImage);
        mTypeUser = (ImageView) v.findViewById(R.id.imgTypeUser);
        imgPaidVerifiedUser = (ImageView) v.findViewById(R.id.imgPaidVerifiedUser);
        mUserCountry = (ImageView) v.findViewById(R.id.userCounty);
        mUserNameText = (TextView) v.findViewById(R.id.user_name_text);
        mOfferUserVerifications = (ImageView) v.findViewById(R.id.offerUserVerifications);
        mZeepStartMessageLayout = (LinearLayout) v.findViewById(R.id.start_zeep_layout);
        // Hidden by default; only the received-request branch of setupData fills and shows it.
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

        // Logged-in mode without a local user: go back to the timeline
        if(!((MainApp) getActivity().getApplication()).isWithoutLogin() && ApplicationDataController.getInstance().getLocalUser() == null)
        {
            Intent myIntent = new Intent(getActivity(),TimeLineActivity.class);
            startActivity(myIntent);
            getActivity().finish();
            // setupData is skipped, so no field is filled; the view is still returned because the
            // activity is already finishing.
            return v;
        }

        // listeners
        mlinearLayoutImageUser =(LinearLayout) v.findViewById(R.id.linearLayout_image_user);
        // mTransaction is read at click time, so the click also works once a deep-linked offer has
        // arrived asynchronously, and does nothing before that.
        mlinearLayoutImageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open other user profile, once the offer is there.
                if (mTransaction == null) {
                    return;
                }
                Intent intent = new Intent(OfferProfileFragment.this.getActivity(), ProfileActivity.class);
                intent.putExtra("TransactionId", mTransaction.getId());
                startActivity(intent);
            }
        });
        // Runs last because every fill method writes into the views bound above.
        setupData();
        return v;
    }

    /**
     * "RequestId" is checked first, so it wins when both keys are present; if neither key is in
     * the extras, MODE stays -1 and no view is filled.
     */
    private void setupData() {
        // check if request or offer must be displayed
        if (getActivity().getIntent().getExtras().containsKey("RequestId")) {

            String requestId = getActivity().getIntent().getExtras().getString("RequestId");
            // When the request is not in the shared request hash, MODE is still set to request
            // mode but no view is filled.
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);

            // Set before the null check, so Zeep takes the accept branch even when the request was
            // not found.
            MODE = MODE_REQUEST;

            if (request != null) {
                if (getActivity().getIntent().getExtras().containsKey("IsSent")) {
                    // hide fab because this is a request sent to another transaction
                    ((OfferProfileActivity)getActivity()).hideFab();
                    // For a request the local user sent, the other party is the receiving ("to")
                    // side.
                    mTransaction = request.getTransactionTo();
                    mUser = request.getUserTo();
                    // Request mode asks the server for the distance; the placeholder text shows
                    // until it answers.
                    fillTransactionDistance();
                } else if (getActivity().getIntent().getExtras().containsKey("IsReceived")) {
                    // set accept click action
                    ((OfferProfileActivity)getActivity()).setAcceptZeepButton();
                    if(request.getStartMessage() != null && !request.getStartMessage().equals("")) {
                        mZeepStartMessage.setText("\"" + request.getStartMessage() + "\"");
                        mZeepStartMessageLayout.setVisibility(View.VISIBLE);
                    }
                    // For a received request, the other party is the sender ("from") side.
                    mTransaction = request.getTransactionFrom();
                    mUser = request.getUserFrom();
                    fillTransactionDistance();

                } else if (getActivity().getIntent().getExtras().containsKey("IsAccepted")) {
                    // hide fab because this request was accepted
                    ((OfferProfileActivity)getActivity()).hideFab();

                    // An accepted request can be viewed from either side, so the local user's id
                    // picks the opposite one: if the local user is userTo, the sender's
                    // transaction and user are shown; otherwise the receiver's are.
                    if (request.getUserTo().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                        mTransaction = request.getTransactionFrom();
                        mUser = request.getUserFrom();
                    } else {
                        mTransaction = request.getTransactionTo();
                        mUser = request.getUserTo();
                    }
                    fillTransactionDistance();
                }
                // Stores the shown transaction in the shared search hash under its id, the same
                // map offer mode reads by "TransactionId".
                ApplicationDataController.getInstance().getSearchHash().put(mTransaction.getId(), mTransaction);

                completeFillData();
            }
        } else if (getActivity().getIntent().getExtras().containsKey("TransactionId")) {

            MODE = MODE_OFFER;

            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");

            // this is used to load offer data from deep link
            boolean isFromDeepLink = getActivity().getIntent().getBooleanExtra("pending_dynamic_link", false);
            if(isFromDeepLink){
                // Fields are set only in the callback, so until it arrives mTransaction is null
                // and both the profile click and Zeep bail out.
                TransactionController.getTransaction(transactionId, new TransactionController.onGetTransactionListener() {
                    @Override
                    public void onGetTransactionEvent(Transaction transaction) {
                        // The offer can arrive after the user has left the screen.
                        if (!isAdded()) {
                            return;
                        }
                        mTransaction = transaction;
                        if (mTransaction != null) {
                            mUser = mTransaction.getCreatedBy();
                            if(ApplicationDataController.getInstance().getLocalUser() != null) {
                                // Hides the host activity's zeep button when the deep-linked offer
                                // belongs to the local user; this check is skipped when nobody is
                                // logged in.
                                if (mUser.getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                                    getActivity().findViewById(R.id.zeepButton2).setVisibility(View.GONE);
                                }
                            }
                            // false because a transaction from this path already carries its
                            // distance in kilometres.
                            fillOfferDistance(false);
                            completeFillData();
                        } else {
                            showErrorSnackbar();
                        }
                    }

                    @Override
                    public void onGetTransactionError(String error) {
                        if (isAdded()) {
                            showErrorSnackbar();
                        }
                    }
                });
            }else{
                // Offer mode without a deep link needs the offer to be cached already; if it is
                // missing, nothing is filled and Zeep reports an empty error.
                mTransaction = ApplicationDataController.getInstance().getSearchHash().get(transactionId);

                if (mTransaction != null) {
                    ApplicationDataController.getInstance().getSearchHash().put(transactionId, mTransaction);
                    mUser = mTransaction.getCreatedBy();

                    fillOfferDistance(false);
                    completeFillData();
                }
            }
        }
    }

    /**
     * The snackbar hangs off mUserImage, so it needs the fragment's view; it uses the accent
     * colour as background and white text.
     */
    private void showErrorSnackbar(){
        Snackbar snackbar =  Snackbar.make(mUserImage,getString(R.string.error_occurred), Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(mUserImage.getContext(),R.color.colorAccent));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(mUserImage.getContext(), R.color.white));
        snackbar.show();
    }
    /**
     * Order matters only as far as each step needs mTransaction, and fillUserData also needs
     * mUser; callers set both first.
     */
    private void completeFillData(){
        fillCurrencies();
        findExchangeRate();
        fillUserData();
    }
    private void fillTransactionDistance(){
        // Placeholder shown until the distance callback arrives.
        mOfferDistance.setText("-.-- Km");
        APIController api = new APIController(MainApp.getInstance().getApplicationContext());
        // The server's answer is parsed as metres, so fillOfferDistance gets true and divides by
        // 1000; for example "1534.7" is shown as "1.53 Km".
        api.getDistance(ApplicationDataController.getInstance().getLocalUser(), mTransaction, new APIController.currentDistanceListener() {
            @Override
            public void onCurrentDistanceEvent(String message) {
                double distance = -1;
                try {
                    // Text that is not a number leaves the distance at -1, which hides the
                    // distance row, the same as a failed request.
                    distance =  Double.parseDouble(message);
                } catch (Exception e){}
                mTransaction.setDistance(distance);
                // fillOfferDistance posts its view changes to the UI thread, so this callback may
                // arrive on any thread.
                fillOfferDistance(true);
            }

            @Override
            public void onCurrentDistanceError(String error) {
                mTransaction.setDistance(-1);
                fillOfferDistance(true);
            }
        });
    }
    private void fillCurrencies() {
        Calendar c = Calendar.getInstance();
        // Relative span from the offer's last update to now, with 0 ms minimum resolution and
        // abbreviated units.
        CharSequence cs = DateUtils.getRelativeTimeSpanString(mTransaction.getUpdatedAt().getTime(), c.getTimeInMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);

        String textLastActivity = getString(R.string.timeline_user_last_activity, cs);
        // Lower-cases the word "Hace" when the relative span starts with it, so it reads correctly
        // in the middle of the sentence.
        textLastActivity = textLastActivity.replace("Hace", "hace");

        mLastActivity.setText(textLastActivity);
        mNeededCurrencyIso.setText(mTransaction.getCurrencyNeeded().getIso());
        mNeededCurrencyName.setText(mTransaction.getCurrencyNeeded().getName());
        mOfferedCurrencyIso.setText(mTransaction.getCurrencyOffered().getIso());
        mOfferedCurrencyName.setText(mTransaction.getCurrencyOffered().getName());
        mNeededCurrencySymbol.setText(mTransaction.getCurrencyNeeded().getSymbol());
        mOfferedCurrencySymbol.setText(mTransaction.getCurrencyOffered().getSymbol());

        // The bold font is loaded from the assets on each call and applied to both symbol views.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/arialbd.ttf");
        mOfferedCurrencySymbol.setTypeface(face);
        mNeededCurrencySymbol.setTypeface(face);

        // Symbols flagged as long are set to 26sp; other symbols keep the size from the layout.
        if(mTransaction.getCurrencyNeeded().isLongSymbol())
            mNeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);

        if(mTransaction.getCurrencyOffered().isLongSymbol())
            mOfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
    }

    /**
     * When the singleton is still loading initial data, the lookup is deferred to a listener;
     * otherwise it runs at once. Any listener from an earlier call is removed first, so repeated
     * calls never leave more than one registered.
     */
    private void findExchangeRate() {
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
            mRateInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    Currency needed = mTransaction.getCurrencyNeeded();
                    Currency offered = mTransaction.getCurrencyOffered();

                    // prefer the rate of the reference currency when one is set
                    ExchangeRate er;
                    // The rate is looked up by the offered currency's reference id when it has
                    // one, and otherwise by its ISO code; the needed currency only enters through
                    // getRate.
                    if (offered.getIdCurrencyReference() != null) {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIdCurrencyReference());
                    } else {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIso());
                    }
                    // Without a rate, both rate views keep their layout text.
                    if (er != null) {
                        mExchangeRateText.setText(er.getRate(offered, needed,false,true));
                        // format date
                        SimpleDateFormat format = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                        String str = format.format(er.getCreatedAt());

                        // Upper-cases only the first character, for locales whose day names start
                        // in lower case, e.g. "lunes" becomes "Lunes".
                        String dateLabel = str.substring(0, 1).toUpperCase() + str.substring(1);

                        mExchangeRateDate.setText(dateLabel);
                    }
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            // Kept in mRateInitDataListener so onDestroyView can take it off the singleton.
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mRateInitDataListener);
        } else {
            // get exchange rate between two currencies
            Currency needed = mTransaction.getCurrencyNeeded();
            Currency offered = mTransaction.getCurrencyOffered();

            // prefer the rate of the reference currency when one is set
            ExchangeRate er;
            if (offered.getIdCurrencyReference() != null) {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIdCurrencyReference());
            } else {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIso());
            }
            if (er != null) {
                mExchangeRateText.setText(er.getRate(offered, needed,false,true));
                // format date
                SimpleDateFormat format = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                String str = format.format(er.getCreatedAt());

                String dateLabel = str.substring(0, 1).toUpperCase() + str.substring(1);

                mExchangeRateDate.setText(dateLabel);
            }
        }
    }

    /**
     * Verification badges are only ever made visible here, so any badge not earned keeps the
     * layout's visibility; only the paid badge is set both ways.
     */
    private void fillUserData() {
        mUserNameText.setText(TextHelper.capitalizeWord(mUser.getName()));
        mUserLanguagesText.setText(mUser.getLanguages());

        if(mUser.isEmailVerified()) {
            mUserEmailVerifiedImage.setVisibility(View.VISIBLE);
        }
        if(mUser.isPhoneVerified()) {
            mUserPhoneVerifiedImage.setVisibility(View.VISIBLE);
        }
        if(mUser.isFbVerified()) {
            mUserFacebookVerifiedImage.setVisibility(View.VISIBLE);
        }
        if(mUser.isGoogleVerified()) {
            mUserGoogleVerifiedImage.setVisibility(View.VISIBLE);
        }
        if(mUser.isTwitterVerified()) {
            mUserTwitterVerifiedImage.setVisibility(View.VISIBLE);
        }
        if(mUser.isPaidVerified()) {
            imgPaidVerifiedUser.setVisibility(View.VISIBLE);
        }
        else{
            imgPaidVerifiedUser.setVisibility(View.GONE);
        }
        if(!mUser.isVerified()) {
            mUserNotVerifiedText.setVisibility(View.VISIBLE);
        }


        // The flag name is built from the lower-cased three-letter ISO code, e.g. "ESP" becomes
        // "ic_flag_esp"; only a positive id is applied.
        int resource_id = ResourceFinder.getResourceId("ic_flag_" + mUser.getCountry().getIsoCode3().toLowerCase());

        if (resource_id > 0) {
            mUserCountry.setImageResource(resource_id);
        }

        // Picks the icon for a juridic user or a person; unlike the flag, it is applied without
        // checking the id.
        int resource_id_type_user = 0;
        if (mUser.isJuridicUser())
        {
            resource_id_type_user = ResourceFinder.getResourceId("juridico_offer");
        }
        else
        {
            resource_id_type_user = ResourceFinder.getResourceId("persona_offer");
        }

        mTypeUser.setImageResource(resource_id_type_user);

        // The photo is loaded only for a non-empty URL, through CircleTransform; otherwise the
        // layout image stays.
        if (mUser.getImageUrl() != null && !mUser.getImageUrl().equals("")) {
            Picasso.with(getActivity()).load(mUser.getImageUrl()).transform(new CircleTransform()).into(mUserImage);
        }

        mOfferUserVerifications.setImageResource(mVerificationsImages[mUser.getVerified()]);
    }

    /**
     * Runs on the UI thread, since fillTransactionDistance calls it from a network callback; when
     * the fragment has no activity, nothing happens. A negative distance hides the row. Example
     * with metres: 2345.678 becomes 2.345678, is rounded to 2.35 and is shown as "2.35 Km" (the
     * decimal sign follows the default locale).
     */
    private void fillOfferDistance(final boolean isMeters) {
        final Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    double distance = mTransaction.getDistance();
                    if (distance < 0){
                        mOfferDistanceLayout.setVisibility(View.GONE);
                    }else {
                        mOfferDistanceLayout.setVisibility(View.VISIBLE);

                        if (isMeters)
                            distance = distance / 1000;

                        distance = Math.round(distance * 100.0) / 100.0;

                        mOfferDistance.setText(String.format(Locale.getDefault(), "%.2f Km", distance));
                    }
                }
            });
        }
    }

    /**
     * Entry point for the zeep button; every result or failure goes through listener, except the
     * chat dialog branches and the login redirect, which call it neither way.
     */
    public void Zeep(final ZeepListener listener) {

        //if userWithoutLogin pressed login in app
        if(((MainApp) getActivity().getApplication()).isWithoutLogin())
        {
            // Users who are not logged in are sent to login with the task cleared and a new task
            // started; the listener is not called.
            Intent myIntent = new Intent(getActivity(),LoginInitActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        }
        else {

            // offer mode: send a zeep to the displayed transaction
            if (MODE == MODE_OFFER) {
                // Until the offer is there, there is nothing to send to, and the button is given
                // back.
                if (mTransaction == null) {
                    listener.onZeepError("");
                    return;
                }
                // The local user's deals; indexOfDeal returns a position in this list, or -1 when
                // none matches the offered and needed pair.
                ArrayList<Transaction> deals = ApplicationDataController.getInstance().getDeals();

                final Currency needed = mTransaction.getCurrencyNeeded();
                final Currency offered = mTransaction.getCurrencyOffered();

                // look for a local deal matching the offered and needed currencies
                int indexOfDeal = ApplicationDataController.getInstance().indexOfDeal(offered, needed);

                // index >= 0 when deal exists, else -1
                if (indexOfDeal >= 0) {
                    final Transaction deal = deals.get(indexOfDeal);

                    // A request already sent to this offer's owner for the same currency pair
                    // stops the flow with the "already sent" message.
                    if (ApplicationDataController.getInstance().existRequest(offered, needed, mTransaction.getCreatedBy().getId())) {
                        Log.d("Send Zeep", "transactionFrom: " + deal.getId());
                        Log.d("Send Zeep", "userFrom: " + deal.getCreatedBy().getId());
                        Log.d("Send Zeep", "transactionTo: " + mTransaction.getId());
                        Log.d("Send Zeep", "userTo: " + mTransaction.getCreatedBy().getId());
                        listener.onZeepError(getContext().getString(R.string.zeep_already_sent));
                    } else {
                        // With an open chat to this user, a dialog offers to go there instead: OK
                        // opens the chat and finishes the activity, and Cancel only hides the
                        // loading screen; neither button calls the listener.
                        if (ApplicationDataController.getInstance().existChatWithUser(mTransaction.getCreatedBy().getId())){
                            final Activity activity = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogCustom);
                            builder.setMessage(R.string.dialog_chat_started_message)
                                    .setTitle(R.string.dialog_chat_started_title);
                            // Add the buttons
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openChatWithUser(mTransaction.getCreatedBy().getId());
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    mLoadingScreen.setVisibility(View.GONE);
                                }
                            });
                            // Create the AlertDialog
                            builder.show();
                        }else {
                            mLoadingScreen.setVisibility(View.VISIBLE);
                            // The existing deal is passed as the sending side; sendZeep hides the
                            // loading screen again before showing its dialog.
                            sendZeep(getContext(), deal, listener, false);
                        }
                    }
                } else {
                    // With no matching deal, a new one is built with the currencies swapped, so it
                    // needs what the offer offers: an offer of EUR for USD gives a deal needing
                    // EUR and offering USD. Its status comes from the status hash under "SE".
                    final Transaction deal = new Transaction();
                    deal.setCreatedBy(ApplicationDataController.getInstance().getLocalUser());
                    deal.setCurrencyNeeded(offered);
                    deal.setCurrencyOffered(needed);
                    deal.setStatus(ApplicationDataController.getInstance().getStatusHash().get("SE"));

                    if (ApplicationDataController.getInstance().existRequest(offered, needed, mTransaction.getCreatedBy().getId())) {
                        Log.d("Send Zeep", "transactionFrom: " + deal.getId());
                        Log.d("Send Zeep", "userFrom: " + deal.getCreatedBy().getId());
                        Log.d("Send Zeep", "transactionTo: " + mTransaction.getId());
                        Log.d("Send Zeep", "userTo: " + mTransaction.getCreatedBy().getId());
                        listener.onZeepError(getContext().getString(R.string.zeep_already_sent));
                    } else {
                        // The new deal starts at the local user's current geopoint, as both its
                        // current and its initial position.
                        deal.setGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                        deal.setInitialGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());

                        mLoadingScreen.setVisibility(View.VISIBLE);
                        // el zeep viene hacia la transaction (mTransaction)

                        // first, create my own transaction before sending a zeep
                        TransactionController.create(deal, new TransactionController.onGetTransactionListener() {
                            @Override
                            public void onGetTransactionEvent(Transaction transaction) {
                                // create the request and link it to the createdTransaction
                                if (ApplicationDataController.getInstance().existChatWithUser(mTransaction.getCreatedBy().getId())){
                                    final Activity activity = getActivity();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogCustom);
                                    builder.setMessage(R.string.dialog_chat_started_message)
                                            .setTitle(R.string.dialog_chat_started_title);
                                    // Add the buttons
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openChatWithUser(mTransaction.getCreatedBy().getId());
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            mLoadingScreen.setVisibility(View.GONE);
                                        }
                                    });
                                    // Create the AlertDialog
                                    builder.show();
                                }else {

                                    sendZeep(getContext(), transaction, listener, false);
                                }
                            }

                            @Override
                            public void onGetTransactionError(String error) {
                                // The loading screen is hidden on the UI thread before the error
                                // goes to the caller.
                                hideLoadingScreen();
                                listener.onZeepError(error);
                            }
                        });
                    }
                }
            } else if (MODE == MODE_REQUEST) {
                // Request mode accepts the stored request; the id is read again from the intent,
                // the same way setupData reads it.
                mLoadingScreen.setVisibility(View.VISIBLE);
                String requestId = getActivity().getIntent().getExtras().getString("RequestId");
                Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);

                APIController controller = new APIController(getContext());
                controller.acceptZeep(request, new APIController.AcceptZeepListener() {
                    @Override
                    public void onZeepAcceptEvent(String requestId) {
                        hideLoadingScreen();
                        // On success the listener gets the accepted request id and true as isChat.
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
     * Posts to the UI thread, since the API callbacks that call it may arrive on another thread;
     * it needs the fragment to still have an activity.
     */
    private void hideLoadingScreen() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Shows a dialog with the other user's photo, name and currency pair and a field for a start
     * message. OK sends deal to mTransaction through the API, and after success a confirmation
     * dialog leads to listener.onZeepEvent. Cancel reports an empty error, so the caller can
     * restore its button. Touching outside the dialog does not close it.
     */
    private void sendZeep(final Context context, final Transaction deal , final  ZeepListener listener,final boolean isChat) {

        mLoadingScreen.setVisibility(View.GONE);

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogCustom);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.start_zeep_message_dialog, null);

        TextView start_message_name = (TextView) dialogLayout.findViewById(R.id.start_zeep_message_name);

        TextView start_message_offer = (TextView) dialogLayout.findViewById(R.id.start_zeep_message_offer);
        ImageView start_message_image = (ImageView) dialogLayout.findViewById(R.id.start_zeep_message_image);
        TextView start_message_description = (TextView) dialogLayout.findViewById(R.id.start_zeep_message);
        if (mUser.getImageUrl() != null && !mUser.getImageUrl().equals("")) {
            Picasso.with(getActivity()).load(mUser.getImageUrl()).transform(new CircleTransform()).into(start_message_image);
        }

        // Keeps at most the first two words of the name, each followed by a space; a name "A B C"
        // gives "A B ", a one-word name "A" gives "A ".
        String[] temp = mUser.getName().split(" ");
        String shortName = "";
        for(int i = 0; i < temp.length; i++)
        {
            if(i < 2)
                shortName += temp[i] + " ";
        }

        Resources res = getResources();
        String description = String.format(res.getString(R.string.start_zeep_message_description), shortName);
        start_message_description.setText(description);

        start_message_name.setText(mUser.getName() );
        // Offered ISO, then the separator string, then the needed ISO, e.g. "EUR", the separator,
        // "USD".
        start_message_offer.setText(mTransaction.getCurrencyOffered().getIso()+ getString(R.string.currency_text_separator) +mTransaction.getCurrencyNeeded().getIso());

        final EditText start_message_text = (EditText) dialogLayout.findViewById(R.id.start_zeep_message_text);

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mLoadingScreen.setVisibility(View.VISIBLE);
                Log.d("Send Zeep", "transactionFrom: " + deal.getId());
                Log.d("Send Zeep", "userFrom: " + deal.getCreatedBy().getId());
                Log.d("Send Zeep", "transactionTo: " + mTransaction.getId());
                Log.d("Send Zeep", "userTo: " + mTransaction.getCreatedBy().getId());

                // The message may be empty; it is sent as typed.
                String startMessage = start_message_text.getText().toString();
                // send zeep with a new transaction
                APIController controller = new APIController(context);
                controller.sendZeep(deal,mTransaction,startMessage,new APIController.SendZeepListener() {
                    @Override
                    public void onZeepSentEvent(final String requestId) {
                        // On success, four analytics events are logged: the needed and the offered
                        // currency, each once with "Exchange" and once with an empty last
                        // argument.
                        MainApp.getInstance().logFirebaseAnalyticsEvent(deal.getCurrencyNeeded().getIso(), deal.getCurrencyNeeded().getName() , "monedas buscadas", "Exchange");
                        MainApp.getInstance().logFirebaseAnalyticsEvent(deal.getCurrencyOffered().getIso(), deal.getCurrencyOffered().getName() , "monedas ofertadas", "Exchange");
                        MainApp.getInstance().logFirebaseAnalyticsEvent(deal.getCurrencyNeeded().getIso(), deal.getCurrencyNeeded().getName() , "monedas buscadas", "");
                        MainApp.getInstance().logFirebaseAnalyticsEvent(deal.getCurrencyOffered().getIso(), deal.getCurrencyOffered().getName() , "monedas ofertadas", "");

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingScreen.setVisibility(View.GONE);

                                openDialogZeepSended(requestId,isChat, listener, new OpenDialogZeepSend() {
                                    @Override
                                    public void openDialog(@Nullable String requestId) {
                                        // Every call in this fragment passes false, so the
                                        // listener gets a null request id here.
                                        if(isChat){
                                            listener.onZeepEvent(context.getString(R.string.zeep_sent),requestId,isChat);
                                        }else {
                                            listener.onZeepEvent(context.getString(R.string.zeep_sent), null,false);
                                        }

                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void onZeepSentError(String error) {
                        listener.onZeepError(error);
                    }
                });
                // The dialog closes right away; the result arrives later through the API
                // callbacks.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                mLoadingScreen.setVisibility(View.GONE);
                listener.onZeepError("");
                dialog.cancel();
            }
        });

        // The custom layout is set after create and before show, so the builder's buttons stay
        // below it.
        AlertDialog dialog = builder.create();
        dialog.setView(dialogLayout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Looks up the chat with this user in the shared data, opens it and finishes the host
     * activity, so this screen does not remain behind the chat.
     */
    private void openChatWithUser(final String userId){

        ApplicationDataController dataController = ApplicationDataController.getInstance();

        if(dataController == null){
            return;
        }

        String chatId = dataController.getChatId(userId);

        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
        chatIntent.putExtra("ChatId", chatId);
        startActivity(chatIntent);
        this.getActivity().finish();
    }



    /**
     * Confirmation after a sent zeep, with a single accept button that passes idRequest on to
     * listerOpen; any exception while building or showing the dialog is reported through
     * listener.onZeepError.
     */
    private void openDialogZeepSended(String idRequest, boolean isChat, final ZeepListener listener, final OpenDialogZeepSend listerOpen){
        try {

            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogCustom);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.zeep_send_message_dialog, null);

            TextView send_zeep_message_description = (TextView) dialogLayout.findViewById(R.id.sent_zeep_message_text);


            // Same two-word short name as in sendZeep.
            String[] temp = mUser.getName().split(" ");
            String shortName = "";
            for(int i = 0; i < temp.length; i++)
            {
                if(i < 2)
                    shortName += temp[i] + " ";
            }

            Resources res = getResources();
            String description = String.format(res.getString(R.string.send_zeep_message_description), shortName);
            send_zeep_message_description.setText(description);

            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    listerOpen.openDialog(idRequest);
                }

            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout);
            // Only the accept button closes the dialog, so listerOpen is always reached once it is
            // shown.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch (Exception e){
            listener.onZeepError(e.getMessage());
        }
    }



    /**
     * True for the whole request mode, whichever of "IsSent", "IsReceived" or "IsAccepted" chose
     * the view, not only for received requests.
     */
    public boolean isRequestReceived() {
        return MODE == MODE_REQUEST ? true : false;
    }

    /**
     * Result of Zeep: onZeepEvent carries a message to show, the request id when there is one, and
     * whether a chat is involved; onZeepError carries a message, which may be empty.
     */
    public interface ZeepListener {
        void onZeepEvent(String message, @Nullable String idRequest, boolean isChat);
        void onZeepError(String error);
    }
    /**
     * Called when the sent-zeep confirmation is accepted, with the id of the request that was
     * sent.
     */
    public interface OpenDialogZeepSend {
        void openDialog(@Nullable String requestId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the deferred rate listener off the singleton, so it does not write into views that
        // are gone; the field is still null if no listener was ever registered.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
    }
}
