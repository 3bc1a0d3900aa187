/*
 * Shows the remittance timeline as a RecyclerView list, placed inside the inner layout that
 * ProgressFragment provides, with an empty-state panel and an optional rewarded video ad row.
 * onResume calls loadData, which either shows the empty panel or asks ApplicationDataController
 * for search results. Those results go into mRemittances, and refillItems rebuilds mItems from
 * them and hands it to TimeLineRemittanceAdapter. The rewarded-ad callbacks reload the ad and
 * store the time of the last reward in SharedPreferences, and that time decides whether the ad row
 * is shown again today. The fragment registers as a controller listener in onCreateView and
 * unregisters in onDestroyView.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.TimeLineRemittanceAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.ui.activities.OfferProfileActivity;
import com.zenmelor.app.ui.activities.RemittanceActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class TimeLineRemittanceFragment extends ProgressFragment implements RewardedVideoAdListener, ApplicationDataController.onRemittancesDataListener {
    public static final String TAG = TimeLineRemittanceFragment.class.getSimpleName();

    protected RecyclerView mRecyclerView;
    /**
     * Latest remittances received from the controller. It starts as an empty array so the list can
     * be built before any data arrives, and each rebuild sorts a copy of it.
     */
    protected Remittance[] mRemittances;
    /**
     * Mixed item list for the adapter, holding Remittance objects plus the "label" and
     * "VIDEO_TYPE" marker strings. Each rebuild replaces it with a new list, which is then passed
     * to the adapter's refill.
     */
    private ArrayList<Object> mItems;
    /**
     * Set when a request is issued and cleared when the search answers, whether with a result or
     * an error.
     */
    private boolean isLoadingData = false;
    /**
     * Only the success callback sets this, and nothing here resets it, so onResume stops calling
     * loadData after the first successful search.
     */
    private boolean isLoadedData = false;
    private View mView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ConstraintLayout mNoRemittancesLayout;
    private Button mCreateRemittanceButton;
    private RewardedVideoAd mRewardedVideoAd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is what gets returned; this fragment's own layout is attached inside
        // it further down.
        View v = super.onCreateView(inflater,container,savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_time_line_remittance, container, false);
        // Paired with the removal in onDestroyView; while registered, onRemittancesAdded triggers
        // a reload.
        ApplicationDataController.getInstance().addOnRemittanceDataListener(this);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        mSwipeRefreshLayout = (SwipeRefreshLayout)  mView.findViewById(R.id.swipeRefreshLayout);
        mNoRemittancesLayout = (ConstraintLayout) mView.findViewById(R.id.noRemittancesLayout);
        mCreateRemittanceButton = (Button) mView.findViewById(R.id.createRemittanceButton);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorAccent,
                R.color.colorPrimary);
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
        mCreateRemittanceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), RemittanceActivity.class);
                        startActivity(intent);
                    }
                }
        );
        // Must run after mRecyclerView is found. It also starts loading the rewarded ad and
        // installs the adapter that later refill calls depend on.
        setupRecyclerView(mRecyclerView);
        return v;
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clearing the ad listener stops ad callbacks from reaching a fragment whose views are
        // gone.
        ApplicationDataController.getInstance().removeOnRemittancesDataListener(this);
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.setRewardedVideoAdListener(null);
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        loadVideoAd();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        mRemittances = new Remittance[0];
        mItems = new ArrayList<>();
        // The adapter starts with this mItems list; later rebuilds give it new lists through
        // refill.
        mRecyclerView.setAdapter(new TimeLineRemittanceAdapter(getActivity(), mItems, new TimeLineRemittanceAdapter.OnVideoAddCallback() {
            @Override
            public void onShowVideoAdClicked() {
                // Shows the video only once it has finished loading and while ads are still
                // enabled.
                if (mRewardedVideoAd.isLoaded() && AdHelper.getInstance().showAds()) {
                    mRewardedVideoAd.show();
                }
            }
        }));
    }

    /**
     * Fetches the shared rewarded-ad instance and sets this fragment as its listener. The ad is
     * only requested while the fragment is attached, because getString needs a context. It is
     * called again after the ad closes or fails to load.
     */
    private void loadVideoAd() {
        if(AdHelper.getInstance().showAds()) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            if (isAdded()) {
                if("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")) {
                    mRewardedVideoAd.loadAd(getString(R.string.timeline_videoad_unitid), AdHelper.getInstance().getAdRequest());
                } else{
                    mRewardedVideoAd.loadAd(getString(R.string.video_admob_unitid_test), AdHelper.getInstance().getAdRequest());
                }
            }
        }
    }
    /**
     * True until the first onResume, which builds the list in first mode and so skips the
     * background and label step that runs when first is false.
     */
    public boolean first = true;
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);
        // Data is only loaded until a search has succeeded; later resumes keep the list already
        // shown.
        if (isDataLoaded() == false) {
            setLoadingVisibility(true);
            setForcedLoadingVisibility(true);
            loadData();
        }
        if(first) {
            first = false;
            refillItems(true);
        }
    }

    public boolean isDataLoadingOrLoaded() {
        return isLoadingData || isLoadedData;
    }

    public boolean isDataLoaded() {
        return isLoadedData;
    }

    public void loadData() {
        // When the controller holds no remittances at all, the empty panel replaces the list and
        // no search is made.
        if(myRemittancesNotEmpty()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mNoRemittancesLayout.setVisibility(View.GONE);
            loadRemittances();
        } else {
            setForcedLoadingVisibility(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mNoRemittancesLayout.setVisibility(View.VISIBLE);
        }
    }


    private boolean myRemittancesNotEmpty() {
        Map<String,Remittance> remittanceMap = ApplicationDataController.getInstance().getRemittancesHash();
        return remittanceMap != null && !remittanceMap.isEmpty();
    }

    /**
     * Used when the controller is already loading. It copies the controller's current search list
     * and stops the spinners, but leaves isLoadingData and isLoadedData unchanged.
     */
    public void setLoadedData() {
        ArrayList<Remittance> remittances = ApplicationDataController.getInstance().getSearchRemittanceList();
        mRemittances = remittances.toArray(new Remittance[remittances.size()]);
        setLoadingVisibility(false);
        setForcedLoadingVisibility(false);
        setLoadingVisibility(false);
        mSwipeRefreshLayout.setRefreshing(false);
        refillItems(false);
    }

    private void loadRemittances(){
        // Cleared when the search answers, with its result or an error. A skipped request leaves
        // it set, and shows the controller's current list instead.
        isLoadingData = true;
        loadRemittancesItems();
    }

    private void loadRemittancesItems(){
        // No new request is made while the controller reports that a load is already in progress;
        // this screen then shows the list the controller has, so that its spinners stop.
        if(!ApplicationDataController.getInstance().LOADINGREMITTANCES) {
            ApplicationDataController.getInstance().loadSearchRemittanceData(new ApplicationDataController.onSearchRemittanceDataListener() {
                @Override
                public void onSearchLoadedEvent(ArrayList<Remittance> remittances) {
                    isLoadingData = false;
                    isLoadedData = true;
                    mRemittances = remittances.toArray(new Remittance[remittances.size()]);
                    // UI changes are posted to the UI thread so the listener callback can arrive
                    // on any thread.
                    getMyActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setLoadingVisibility(false);
                            setForcedLoadingVisibility(false);
                            setLoadingVisibility(false);
                            mSwipeRefreshLayout.setRefreshing(false);
                            refillItems(false);
                            // Opens an offer that a dynamic link left pending, and clears the flag
                            // first so later loads do not open it again.
                            DynamicLinkHelper.loadedApp = true;
                            if(DynamicLinkHelper.pendingLoadOffer) {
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
                    Log.d("Search Error",error);
                    isLoadingData = false;
                    getMyActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setLoadingVisibility(false);
                            setForcedLoadingVisibility(false);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });

        } else {
            setLoadedData();
        }
    }
    /**
     * Rebuilds mItems: sorted remittances with known distance first, then those without a known
     * distance, a "label" placeholder when nothing is left, and possibly a video ad entry.
     */
    private void setRemittancesItems(boolean first) {
        mItems = new ArrayList<>();
        if(!first) {
            try {
                // With no data, a "label" row and the gallery background are used. getResources
                // throws when the fragment is detached; that is logged and the list is still
                // built.
                if (mRemittances.length == 0) {
                    mItems.add("label");
                    mRecyclerView.setBackgroundColor(getResources().getColor(R.color.gallery));
                } else {
                    mRecyclerView.setBackgroundColor(getResources().getColor(R.color.default_background));
                }
            } catch (Exception e) {
                Log.e("TimeLineRemittancesFragment", e.getMessage());
            }
        }
        // Sorting a copy leaves mRemittances in the order the controller delivered.
        ArrayList<Remittance> offers = new ArrayList<>(Arrays.asList(mRemittances));
        Collections.sort(offers, new Comparator<Remittance>() {
            @Override
            public int compare(Remittance t, Remittance t1) {
                // Sorts ascending by distance. The loop below then moves any distance at or below
                // -1 to the end, so 3.2, -1, 0.5 becomes 0.5, 3.2, -1.
                return t.getDistance() < t1.getDistance() ? -1 : t.getDistance() > t1.getDistance() ? 1 : 0;
            }
        });
        ArrayList<Remittance> noDistance = new ArrayList<>();
        for(Remittance offer : offers) {
            if (offer.getDistance() > -1D) {
                mItems.add(offer);
            } else {
                noDistance.add(offer);
            }
        }
        mItems.addAll(noDistance);
        // This also runs in first mode, so an empty result always shows the placeholder; the
        // background is only set while the fragment is attached.
        if(mItems.isEmpty()) {
            mItems.add("label");
            Activity activity = getActivity();
            if(isAdded() && activity != null) {
                mRecyclerView.setBackgroundColor(getResources().getColor(R.color.gallery));
            }
        }

        //Set Ad position
        if(mItems.size() > 25 && AdHelper.getInstance().showAds()) {
            String lastVideoAdPlayed = MainApp.getInstance().getApplicationContext().getString(R.string.timeline_last_videoad_played);
            SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(
                    lastVideoAdPlayed, Context.MODE_PRIVATE);
            String lastPlayed = sharedPref.getString(lastVideoAdPlayed, "");

            int previousPosition = ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).getVideoAdPosition();
            if(lastPlayed.isEmpty())
            {
                ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(true);
                mItems.add(previousPosition, "VIDEO_TYPE");
            } else {
                // The stored value is the epoch-millisecond time written by onRewarded.
                long lastTime = Long.parseLong(lastPlayed);
                if(!DateUtils.isToday(lastTime)) {
                    ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(true);
                    mItems.add(previousPosition, "VIDEO_TYPE");
                }else{
                    ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(false);
                }
            }
        } else{
            ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).setNeedVideoAdPlay(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Builds a fresh item list, gives it to the adapter, then scrolls to the last item.
     */
    private void refillItems(boolean first) {
        mItems = new ArrayList<>();
        setRemittancesItems(first);
        ((TimeLineRemittanceAdapter) mRecyclerView.getAdapter()).refill(mItems);
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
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
        // Requests the next ad so a later tap has one ready.
        loadVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Records when the reward was earned, which hides the ad row for the rest of the day, then
        // lets the adapter advance to its next ad position.
        String lastVideoAdPlayed = MainApp.getInstance().getApplicationContext().getString(R.string.timeline_last_videoad_played);
        SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(
                lastVideoAdPlayed, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(lastVideoAdPlayed,String.valueOf(new Date().getTime()));
        editor.apply();
        addNextAdVideo();
    }

    private void addNextAdVideo() {
        ((TimeLineRemittanceAdapter)mRecyclerView.getAdapter()).addNextVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Requests a new ad straight away after a failed load.
        loadVideoAd();
    }

    /**
     * Rebuilds in non-first mode and refills the adapter without scrolling, and only while the
     * fragment is attached.
     */
    public void applyFilter() {
        if(isAdded()) {
            setRemittancesItems(false);
            ((TimeLineRemittanceAdapter) mRecyclerView.getAdapter()).refill(mItems);
        }
    }

    @Override
    public void onRemittancesDeleted(String requestId) {

    }

    @Override
    public void onRemittancesAdded(Remittance remittance) {
        // A newly added remittance runs the full loadData path, so the empty panel can turn into
        // the list.
        loadData();
    }

    @Override
    public void onRemittancesLoadedEvent(ArrayList<Remittance> remittances) {

    }

    @Override
    public void onRemittancesLoadError(String error) {
    }
}
