/*
 * Shows the ratings of a user: a review count, a five-star average with half stars, and a list of
 * ratings sorted newest first. The user is the local user, or a transaction's creator when the
 * activity's intent carries a TransactionId. On each resume, loadData shows the loading indicators
 * and waits for the local user if needed. fillItems then either subscribes to the controller's
 * live rating changes for the own profile, or fetches the other user's ratings once. Successful
 * loads pass through refillItems, which sorts mRatings and hands it to the adapter, and
 * setResumenCountReviews, which repaints the count and stars.
 */
package com.zenmelor.app.ui.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.RatingsAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.RatingsController;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProfileRatingsFragment extends ProgressFragment {
    protected RecyclerView mRecyclerView;

    /**
     * Ratings currently shown. Each load replaces this list and the add and delete callbacks patch
     * it, then setInboxItems sorts it in place.
     */
    protected ArrayList<Rating> mRatings = new ArrayList<>();
    View rootView;
    /**
     * List handed to the adapter. setInboxItems builds a fresh list each time, and refillItems
     * passes it through refill.
     */
    protected ArrayList<Object> mItems = new ArrayList<>();
    /**
     * Array snapshot of mRatings taken by refillItems and emptied at the start of every load.
     */
    protected Rating[] ratings = new Rating[0];
    private boolean LOADEDRATINGS = false;
    private ImageView starOne;
    private ImageView starTwo;
    private ImageView starThree;
    private ImageView starFour;
    private ImageView starFive;
    /**
     * Drawables the five star views had when inflated, kept so every repaint can first reset all
     * stars to them.
     */
    private Drawable[] initialStars;
    private TextView countReviewText;
    /**
     * User whose ratings are shown. It also decides which score and which date of each rating is
     * used.
     */
    private User currentUser;

    /**
     * Kept so fillItems can replace it and onDestroyView can unregister it. It stays null in the
     * TransactionId path.
     */
    private ApplicationDataController.onRatingsDataListener mRatingsDataListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate( R.layout.fragment_profile_ratings, container, false );

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        // The fragment's own layout is inflated without attaching and added to the superclass's
        // inner layout, while the superclass view is what gets returned.
        getInnerLinearLayout().addView(v);

        // currentUser must be set before setupRecyclerView, because the adapter receives it when
        // it is built. With the extra, the transaction is looked up by id in the controller's
        // search hash, and the local user is shown if it is missing, as in the other tabs.
        if(getActivity().getIntent().hasExtra("TransactionId")){
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            Transaction mTransaction = ApplicationDataController.getInstance().getSearchHash().get(transactionId);
            if (mTransaction != null) {
                currentUser = mTransaction.getCreatedBy();
            } else {
                currentUser = ApplicationDataController.getInstance().getLocalUser();
            }
        }else{
            currentUser = ApplicationDataController.getInstance().getLocalUser();
        }
        setupRecyclerView(getActivity(), mRecyclerView);

        countReviewText = (TextView) v.findViewById(R.id.text_count_reviews);

        //START RATINGS
        starOne = (ImageView) v.findViewById(R.id.start_one);
        starTwo = (ImageView) v.findViewById(R.id.start_two);
        starThree = (ImageView) v.findViewById(R.id.start_three);
        starFour = (ImageView) v.findViewById(R.id.start_four);
        starFive = (ImageView) v.findViewById(R.id.start_five);
        // Captures the layout's default star images before any are replaced, so that a lower new
        // average doesn't leave stars lit from an earlier, higher one.
        initialStars = new Drawable[]{starOne.getDrawable(), starTwo.getDrawable(), starThree.getDrawable(), starFour.getDrawable(), starFive.getDrawable()};

        return rootView;
    }

    /**
     * Installs a vertical list whose adapter receives mItems and currentUser when it is built.
     * refillItems later casts the adapter back to RatingsAdapter to push new items.
     */
    private void setupRecyclerView(FragmentActivity activity, RecyclerView recyclerView) {
        mItems = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()));
        RatingsAdapter adapter = new RatingsAdapter(activity, mItems, currentUser);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the live ratings listener, so that later add, delete or load events from the
        // shared controller no longer refill this fragment's list or star views after they are
        // gone.
        ApplicationDataController.getInstance().removeOnRatingsDataListener(mRatingsDataListener);
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity();

        // Reloads every time the fragment resumes. Both outcomes clear the normal and forced
        // loading indicators, but only success rebuilds the list, so an error leaves the previous
        // items visible.
        loadData(new onLoadingDataListener() {
            @Override
            public void onLoadingSuccess() {
                setLoadingVisibility(false);
                setForcedLoadingVisibility(false);
                setLoadingVisibility(false);
                refillItems();
            }

            @Override
            public void onLoadingError() {
                setLoadingVisibility(false);
                setForcedLoadingVisibility(false);
                setLoadingVisibility(false);
            }
        });
    }

    private void loadData(onLoadingDataListener listener){
        setLoadingVisibility(true);
        setForcedLoadingVisibility(true);
        // Only the array snapshot is cleared here; mRatings and the adapter keep their contents
        // until a load succeeds.
        ratings = new Rating[0];
        // With no local user, and outside without-login mode, loading waits for the user data to
        // arrive. A user-load error turns the loading indicators off.
        if(ApplicationDataController.getInstance().getLocalUser() == null && !((MainApp) getActivity().getApplication()).isWithoutLogin()) {
            ApplicationDataController.getInstance().addOnUserDataListener(new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User user) {
                    if (isAdded()) {
                        // isAdded guards against the user arriving after the fragment is detached,
                        // when getActivity and the views can no longer be used.
                        fillItems(listener);
                    }
                }

                @Override
                public void onUserLoadError(String error){
                    if (isAdded()) {
                        listener.onLoadingError();
                    }
                }
            });
        }
        else{
            fillItems(listener);
        }
    }

    /**
     * Chooses the source by the intent. Without a TransactionId it tracks the local user's ratings
     * live through the controller; with one it fetches currentUser's ratings once.
     */
    private void fillItems(onLoadingDataListener listener){
        if(!getActivity().getIntent().hasExtra("TransactionId")){
            // Removes the listener from a previous resume before creating a new one, so repeated
            // resumes keep a single registration instead of stacking callbacks.
            if (mRatingsDataListener != null) {
                ApplicationDataController.getInstance().removeOnRatingsDataListener(mRatingsDataListener);
            }
            mRatingsDataListener = new ApplicationDataController.onRatingsDataListener() {
                @Override
                public void onRatingsAdded(Rating rating) {

                    boolean exist = false;

                    mRatings = ApplicationDataController.getInstance().getRatings();

                    // The new rating is appended only if no rating with the same id is already
                    // present, so a repeated event doesn't duplicate a row.
                    for (Rating r : mRatings
                            ) {
                        if (r.getId().equals(rating.getId())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        mRatings.add(rating);
                    }
                    refillItems();
                    setResumenCountReviews();
                }

                @Override
                public void onRatingsDeleted(String ratingId) {
                    for (Rating r: mRatings
                            ) {
                        if (r.getId().equals(ratingId)) {
                            // The break right after remove is required, because continuing a
                            // for-each over a list just modified would throw
                            // ConcurrentModificationException. Only the first rating with that id
                            // is removed.
                            mRatings.remove(r);
                            break;
                        }
                    }
                    refillItems();
                    setResumenCountReviews();
                }

                @Override
                public void onRatingsLoadError(String error) {
                    // A ratings load error only ends the loading state; the shown list stays as it
                    // was.
                    listener.onLoadingError();
                }

                @Override
                public void onRatingsLoadedEvent(ArrayList<Rating> ratings) {
                    // Count and stars are recomputed here; the success callback rebuilds the list.
                    mRatings = ratings;
                    setResumenCountReviews();
                    listener.onLoadingSuccess();
                }
            };

            // After registering, the ratings the controller already holds are shown and success is
            // reported at once, without waiting for a load event. Later events repaint again.
            ApplicationDataController.getInstance().addOnRatingsDataListener(mRatingsDataListener);
            mRatings = ApplicationDataController.getInstance().getRatings();
            refillItems();
            setResumenCountReviews();
            listener.onLoadingSuccess();
        }else{
            // One-shot fetch for the transaction's creator, or for the local user as the fallback.
            // No listener is registered, so this view doesn't follow later changes.
            RatingsController.getRatingsOtherUser(currentUser, new RatingsController.onGetRatingsUserListListener() {
                @Override
                public void onGetRatingsUserListEvent(ArrayList<Rating> ratings) {
                    mRatings = ratings;
                    refillItems();
                    setResumenCountReviews();
                    listener.onLoadingSuccess();
                }

                @Override
                public void onGetRatingsUserListError(String error) {
                    listener.onLoadingError();
                }
            });
        }
    }

    /**
     * Count text: exactly one rating uses the singular string. Zero or 2 to 99 ratings fill the
     * count string with the number, and 100 or more fill it with +99. For example, 42 ratings give
     * count_reviews with "42", and 150 give it with "+99".
     */
    private void setResumenCountReviews(){
        // Runs only while attached, since getResources throws IllegalStateException on a detached
        // fragment.
        if(isAdded()) {
            Resources res = getResources();

            String description = "";

            if (mRatings.size() < 100) {
                if (mRatings.size() == 1) {
                    description = res.getString(R.string.one_reviews);
                } else {
                    description = String.format(res.getString(R.string.count_reviews), (mRatings.size() + ""));
                }
            } else {
                description = String.format(res.getString(R.string.count_reviews), ("+99"));
            }

            countReviewText.setText(description);

            // The user's side of each rating picks the score. When currentUser is the rating's
            // userFrom, getUserFromScore is added; otherwise getUserToScore is added.
            double countScoreReviews = 0;
            for (Rating mRating : mRatings) {
                if (mRating.getUserFrom().getId().equals(currentUser.getId())) {
                    countScoreReviews += mRating.getUserFromScore();
                } else {
                    countScoreReviews += mRating.getUserToScore();
                }
            }

            // With no ratings this is 0/0 = NaN. The cast gives 0 and NaN > 0 is false, so no star
            // is lit.
            double average = countScoreReviews / mRatings.size();

            // The average splits into whole stars and a remainder, and any remainder above zero
            // adds one half star after the whole ones. Example: 3.4 gives p_ent 3 and p_dec 0.4,
            // lighting stars one to three and halving star four. 0.5 halves only star one, and 5.0
            // lights all five.
            int p_ent = (int) average;

            double p_dec = average - p_ent;

            String imageStarOn = "@drawable/star_on";
            // Drawables are resolved by name at runtime. getIdentifier takes the drawable type
            // from the name itself, so the type argument can be null.
            int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getContext().getPackageName());
            Drawable resOn = getResources().getDrawable(imageResourceStarOn);

            String imageHalfStar = "@drawable/star_half";
            int imageResourceHalfStar = getResources().getIdentifier(imageHalfStar, null, getContext().getPackageName());
            Drawable resHalf = getResources().getDrawable(imageResourceHalfStar);

            // All five stars are reset first, so that only the stars set below differ from the
            // layout defaults.
            starOne.setImageDrawable(initialStars[0]);
            starTwo.setImageDrawable(initialStars[1]);
            starThree.setImageDrawable(initialStars[2]);
            starFour.setImageDrawable(initialStars[3]);
            starFive.setImageDrawable(initialStars[4]);

            if (p_ent == 0) {
                if (p_dec > 0) {
                    starOne.setImageDrawable(resHalf);
                }
            } else {
                // Each pass lights star i and, on the last whole star, halves the next one if
                // there is a remainder. With p_ent 5 no half star is drawn because there is no
                // sixth star, and values above 5 light nothing more.
                for (int i = 1; i <= p_ent; i++) {
                    if (i == 1) {
                        starOne.setImageDrawable(resOn);
                        if (i == p_ent && p_dec > 0) {
                            starTwo.setImageDrawable(resHalf);
                        }
                    }
                    if (i == 2) {
                        starTwo.setImageDrawable(resOn);
                        if (i == p_ent && p_dec > 0) {
                            starThree.setImageDrawable(resHalf);
                        }
                    }
                    if (i == 3) {
                        starThree.setImageDrawable(resOn);
                        if (i == p_ent && p_dec > 0) {
                            starFour.setImageDrawable(resHalf);
                        }
                    }
                    if (i == 4) {
                        starFour.setImageDrawable(resOn);
                        if (i == p_ent && p_dec > 0) {
                            starFive.setImageDrawable(resHalf);
                        }
                    }
                    if (i == 5) {
                        starFive.setImageDrawable(resOn);
                    }
                }
            }
        }
    }

    /**
     * Copies mRatings into the ratings array, rebuilds mItems in sorted order and pushes it to the
     * adapter. The cast relies on setupRecyclerView having installed a RatingsAdapter.
     */
    private void refillItems() {
        ArrayList<Rating> zeeps = new ArrayList<>();
        zeeps.addAll(mRatings);
        ratings = zeeps.toArray(new Rating[zeeps.size()]);

        setInboxItems();

        ((RatingsAdapter)mRecyclerView.getAdapter()).refill(mItems);
    }

    private void setInboxItems(){
        // A new list instance rather than clearing the old one; refill receives this new instance.
        mItems = new ArrayList<>();

        // Sorts mRatings in place, newest first. For each rating, if currentUser is its userFrom,
        // its dateUserTo is compared; otherwise its dateUserFrom is. Comparing dateR2 to dateR1
        // reverses the natural order, so a later date sorts before an earlier one. Both chosen
        // dates must be non-null, since compareTo is called on them.
        Collections.sort(mRatings, new Comparator<Rating>(){
            public int compare(Rating o1, Rating o2){
                Date dateR1 = null;
                if(currentUser.getId().equals(o1.getUserFrom().getId())){
                    dateR1 = o1.getDateUserTo();
                }else{
                    dateR1 = o1.getDateUserFrom();
                }
                Date dateR2 = null;
                if(currentUser.getId().equals(o2.getUserFrom().getId())){
                    dateR2 = o2.getDateUserTo();
                }else{
                    dateR2 = o2.getDateUserFrom();
                }
                return dateR2.compareTo(dateR1);
            }
        });


        for (Rating rating: mRatings) {
            mItems.add(rating);
        }
    }

    /**
     * Outcome of one load, used by loadData and fillItems to report back to the callbacks passed
     * in from onResume.
     */
    private interface onLoadingDataListener {
        void onLoadingSuccess();

        void onLoadingError();
    }

}
