/*
 * Shows nearby offer transactions in a RecyclerView inside a progress fragment, with
 * pull-to-refresh and an optional rewarded video slot. On resume, if no load has succeeded yet, it
 * finds a location, asking for permission if needed, and asks ApplicationDataController for search
 * data within a Remote Config range. Each result replaces mOffers, and refillItems rebuilds the
 * rows from it: sort by distance, move unknown distances to the end, apply the app's currency
 * filter, then add the "label" and "VIDEO_TYPE" marker strings. The resulting mFilterItems list
 * goes to the adapter through refill. Reward callbacks save the play time in SharedPreferences,
 * which limits the video slot to one show per calendar day.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.TimeLineAdapter;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.activities.AppCoreActivity;
import com.zenmelor.app.ui.activities.OfferProfileActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimeLineFragment extends ProgressFragment implements RewardedVideoAdListener {

    private static final int itemsTillAd = 5;
    public static final String TAG = TimeLineFragment.class.getSimpleName();
    private View mView;
    protected RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set true when a request starts and cleared only inside the controller callbacks;
     * isLoadedData turns true only on a successful load, so a failed load is retried on the next
     * onResume.
     */
    private boolean isLoadingData = false;
    private boolean isLoadedData = false;
    /**
     * Raw offers from the last load or controller snapshot, unsorted; every rebuild starts from
     * this array.
     */
    protected Transaction[] mOffers;
    private ArrayList<Object> mItems;
    /**
     * The list the adapter displays: sorted offers that passed the currency filter, plus marker
     * strings.
     */
    private ArrayList<Object> mFilterItems;
    private RewardedVideoAd mRewardedVideoAd;
    private int justVideoAdPlay = 0;

    /**
     * True until the first onResume, which rebuilds with first set; that pass skips the
     * background-colour step but still shows the "label" row when nothing passes the filter.
     */
    public boolean first = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The progress container from the superclass is what gets returned; the timeline layout is
        // inflated separately and added into its inner layout below.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_time_line, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        mSwipeRefreshLayout = (SwipeRefreshLayout)mView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorPrimary);

        getInnerLinearLayout().addView(mView);
        isLoadingData = false;

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadData();
                    }
                }
        );
        // Starts the ad load and installs an adapter holding an empty list, so the list exists
        // before any data arrives.
        setupRecyclerView(mRecyclerView);
        return v;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        loadVideoAd();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        mOffers = new Transaction[] { };
        mItems = new ArrayList<Object>();
        mFilterItems = new ArrayList<>();
        // Later rebuilds create fresh lists and hand them over with refill rather than changing
        // the list given here.
        mRecyclerView.setAdapter(new TimeLineAdapter(getActivity(), mFilterItems, new TimeLineAdapter.OnVideoAddCallback() {
            @Override
            public void onShowVideoAdClicked() {
                // A tap on the video row does nothing unless ads are enabled and an ad has
                // finished loading.
                if (AdHelper.getInstance().showAds() && mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }
        }));
    }

    /**
     * Gets the shared rewarded-video instance and registers this fragment for its callbacks; the
     * request is only sent while the fragment is attached, because getString needs its resources.
     */
    private void loadVideoAd() {
        if (AdHelper.getInstance().showAds()) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            if (this.isAdded()) {
                if ("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
                    mRewardedVideoAd.loadAd(getString(R.string.timeline_videoad_unitid), AdHelper.getInstance().getAdRequest());
                } else {
                    mRewardedVideoAd.loadAd(getString(R.string.video_admob_unitid_test), AdHelper.getInstance().getAdRequest());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);

        // If the controller is already busy, loadData fills the list synchronously through
        // setLoadedData, and the first-pass rebuild below then runs after it.
        if (!isDataLoaded()) {
            setLoadingVisibility(true);
            setForcedLoadingVisibility(true);
            loadData();
        }

        if (first) {
            first = false;
            refillItems(true);
        }
    }

    /**
     * Data Loading implementation
     */
    public boolean isDataLoadingOrLoaded() {
        return isLoadingData || isLoadedData;
    }

    public boolean isDataLoaded() {
        return isLoadedData;
    }

    public void loadData() {
        loadOffers();
    }

    /**
     * Copies whatever search list the controller currently holds and stops both spinners and the
     * refresh indicator. It leaves isLoadedData unchanged, so a later onResume still asks for
     * fresh data.
     */
    public void setLoadedData() {
        ArrayList<Transaction> transactions =
                ApplicationDataController.getInstance().getSearchList();
        mOffers = transactions.toArray(new Transaction[transactions.size()]);

        setLoadingVisibility(false);
        setForcedLoadingVisibility(false);
        setLoadingVisibility(false);
        mSwipeRefreshLayout.setRefreshing(false);
        refillItems(false);
    }

    /**
     * Location comes from the hosting activity, which must be an AppCoreActivity. If none is
     * known, it falls back to the app's last known location once permission is granted; failure to
     * get it loads with a null location. With no activity, or with permission refused, no request
     * is made and isLoadingData stays true.
     */
    private void loadOffers() {
        isLoadingData = true;
        // The search radius is passed through as the raw Remote Config string without parsing.
        final String range = FirebaseRemoteConfig.getInstance().getString("RANGE_OFFERS");
        Activity activity = getActivity();
        Location location = null;
        if (activity != null)
            location = ((AppCoreActivity) getActivity()).getCurrentLocation();
        if (location == null) {
            if (activity != null) {
                boolean hasPermission = ((AppCoreActivity) activity).requestPermissions();
                if (hasPermission) {
                    MainApp app = (MainApp) getActivity().getApplication();
                    app.getLastLocation(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            loadOffersItems(location, range);
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            loadOffersItems(null, range);
                        }
                    });
                }
            }
        } else {
            loadOffersItems(location, range);
        }
    }

    private void loadOffersItems(Location location, String range) {
        // While the controller reports a load in progress, this request is dropped and no listener
        // is attached, so isLoadingData is not reset from here. The screen shows the list the
        // controller has, so that its spinners stop.
        if (!ApplicationDataController.getInstance().LOADINGOFFERS) {
            // The listener may be called off the main thread, so flags and mOffers are set right
            // away and all view work is posted to the UI thread.
            ApplicationDataController.getInstance().loadSearchData(
                    true, location, range,
                    new ApplicationDataController.onSearchDataListener() {
                        @Override
                        public void onSearchLoadedEvent(final ArrayList<Transaction> transactions) {
                            isLoadingData = false;
                            isLoadedData = true;
                            mOffers =
                                    transactions.toArray(new Transaction[transactions.size()]);
                            getMyActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoadingVisibility(false);
                                    setForcedLoadingVisibility(false);
                                    setLoadingVisibility(false);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    refillItems(false);

                                    // A dynamic link that arrived before the first load is held
                                    // until now. The pending flag is cleared before the activity
                                    // starts, so the offer opens only once.
                                    DynamicLinkHelper.loadedApp = true;
                                    if (DynamicLinkHelper.pendingLoadOffer) {
                                        DynamicLinkHelper.pendingLoadOffer = false;
                                        Intent intent = new Intent(getContext(), OfferProfileActivity.class);
                                        intent.putExtra("TransactionId", DynamicLinkHelper.pendingOfferID);
                                        intent.putExtra("pending_dynamic_link", true);
                                        startActivity(intent);
                                    }

                                }
                            });
                        }

                        @Override
                        public void onSearchLoadError(String error) {
                            // isLoadedData stays as it was, and the list is rebuilt from the
                            // previous mOffers, so earlier results stay visible after a failed
                            // refresh.
                            Log.d("Search Error", error);
                            isLoadingData = false;
                            getMyActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoadingVisibility(false);
                                    setForcedLoadingVisibility(false);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    refillItems(false);
                                }
                            });
                        }
                    });
        } else {
            setLoadedData();
        }
    }

    /**
     * Rebuilds mItems and mFilterItems from mOffers. Example: distances 5, -1, 2, 8 sort to -1, 2,
     * 5, 8, and since -1 marks an unknown distance the final order is 2, 5, 8, -1.
     */
    private void setOffersItems(boolean first) {
        mItems = new ArrayList<>();
        mFilterItems = new ArrayList<>();
        if(!first) {
            // getResources throws when the fragment is detached; the catch only logs it, and the
            // rows are still rebuilt.
            try{
                if (mOffers.length == 0) {
                    // With no offers the "label" marker is a non-transaction item, so it passes
                    // the currency filter and the empty-list check below does not add a second
                    // one.
                    mItems.add("label");
                    mRecyclerView.setBackgroundColor(getResources().getColor(R.color.gallery));
                } else {
                    mRecyclerView.setBackgroundColor(getResources().getColor(R.color.default_background));
                }
            } catch (Exception e) {
                Log.e("TimeLineFragment", e.getMessage());
            }
        }
        ArrayList<Transaction> offers = new ArrayList<>(Arrays.asList(mOffers));
        Collections.sort(offers, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                // Ascending order by distance, using explicit comparisons instead of subtraction.
                return lhs.getDistance() < rhs.getDistance() ? -1 : (lhs.getDistance() > rhs.getDistance() ) ? 1 : 0;
            }
        });
        ArrayList<Transaction> noDistance = new ArrayList<>();
        for (Transaction trans : offers) {
            if(trans.getDistance() > -1) {
                mItems.add(trans);
            } else {
                noDistance.add(trans);
            }
        }
        mItems.addAll(noDistance);
        applyFilterCurrency(mItems, mFilterItems);
        // Covers offers that were all filtered out, and the case with no activity, where the
        // filter adds nothing at all.
        if (mFilterItems.isEmpty()) {
            mFilterItems.add("label");
            Activity activity = getActivity();
            if (isAdded() && activity != null) {
                mRecyclerView.setBackgroundColor(getResources().getColor(R.color.gallery));
            }
        }
        // The video slot is considered only when more than 25 rows remain and ads are enabled.
        if (mFilterItems.size() > 25 && AdHelper.getInstance().showAds()) {
            String lastVideoAdPlayed = MainApp.getInstance().getApplicationContext().getString(R.string.timeline_last_videoad_played);
            SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(
                    lastVideoAdPlayed, Context.MODE_PRIVATE);
            // An empty string means no reward has ever been stored, so the slot is shown.
            String lastPlayed = sharedPref.getString(lastVideoAdPlayed, "");
            int previousPosition = ((TimeLineAdapter)mRecyclerView.getAdapter()).getVideoAdPosition();
            if (lastPlayed.isEmpty()) {
                ((TimeLineAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(true);
                // The marker goes at the position the adapter reports, shifting later rows down by
                // one.
                mFilterItems.add(previousPosition, "VIDEO_TYPE");
            } else {
                // The stored value is epoch milliseconds written by onRewarded. Example: a reward
                // saved yesterday fails isToday, so the slot returns; one saved today hides it
                // until the date changes.
                long lastTime = Long.parseLong(lastPlayed);
                if (!DateUtils.isToday(lastTime)) {
                    ((TimeLineAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(true);
                    mFilterItems.add(previousPosition, "VIDEO_TYPE");
                } else {
                    ((TimeLineAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(false);
                }
            }
        } else {
            ((TimeLineAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(false);
        }
    }

    /**
     * An empty offer list accepts any offered currency, and an empty need list accepts any needed
     * one. A transaction is kept only when both checks pass, comparing ISO codes without regard to
     * case. Non-transaction markers are always kept, and with no filter set every item is copied.
     * Example: offer filter [USD] with no need filter keeps USD→EUR and drops GBP→USD.
     */
    private void applyFilterCurrency(ArrayList<Object> mItems, ArrayList<Object> mFilterItems) {
        if (getActivity() != null) {
            FilterEntityCurrencyAdapter filter = ((MainApp) getActivity().getApplication()).getFilterCurrency();
            if (filter != null) {
                List<Currency> filterOffer = filter.getOffer();
                List<Currency> filterNeed = filter.getNeed();

                for (Object item : mItems) {
                    if (item instanceof Transaction) {
                        boolean applyOffer = false, applyNeed = false;
                        Transaction transaction = (Transaction) item;
                        if (filterOffer.isEmpty()) {
                            applyOffer = true;
                        } else {
                            for (Currency offer : filterOffer) {
                                if (transaction.getCurrencyOffered().getIso().equalsIgnoreCase(offer.getIso())) {
                                    applyOffer = true;
                                }
                            }
                        }
                        if (filterNeed.isEmpty()) {
                            applyNeed = true;
                        } else {
                            for (Currency need : filterNeed) {
                                if (transaction.getCurrencyNeeded().getIso().equalsIgnoreCase(need.getIso())) {
                                    applyNeed = true;
                                }
                            }
                        }
                        if (applyOffer && applyNeed) {
                            mFilterItems.add(item);
                        }
                    } else {
                        mFilterItems.add(item);
                    }
                }
            } else {
                mFilterItems.addAll(mItems);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches this fragment as listener before the ad is destroyed, so no callback reaches it
        // during teardown.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.setRewardedVideoAdListener(null);
            mRewardedVideoAd.destroy(getContext());
        }
        super.onDestroy();
    }

    /**
     * Hands the adapter the newly built list; the adapter's reference to the old list is replaced.
     */
    private void refillItems(boolean first) {
        mItems = new ArrayList<Object>();
        setOffersItems(first);
        ((TimeLineAdapter)mRecyclerView.getAdapter()).refill(mFilterItems);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Requests the next ad right away so the slot can be used again without waiting.
        loadVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The same string serves as both the preferences file name and the key, matching the read
        // in setOffersItems.
        String lastVideoAdPlayed = MainApp.getInstance().getApplicationContext().getString(R.string.timeline_last_videoad_played);
        SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(
                lastVideoAdPlayed, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(lastVideoAdPlayed, String.valueOf(new Date().getTime()));
        // apply writes in the background; the in-memory value is already visible to the next
        // rebuild.
        editor.apply();
        justVideoAdPlay = 1;
        addNextAdVideo();
    }

    private void addNextAdVideo() {
        ((TimeLineAdapter)mRecyclerView.getAdapter()).addNextVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Requests a new ad after a load failure; the error code is not inspected.
        loadVideoAd();
    }

    /**
     * Rebuilds from the offers already in mOffers without reloading, using the current currency
     * filter. It does nothing while the fragment is detached, because the rebuild needs its
     * resources.
     */
    public void applyFilter() {
        if (isAdded()) {
            setOffersItems(false);
            ((TimeLineAdapter)mRecyclerView.getAdapter()).refill(mFilterItems);
        }
    }
}
