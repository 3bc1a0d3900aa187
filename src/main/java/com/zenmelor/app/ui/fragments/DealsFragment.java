/*
 * Lists the deals held by ApplicationDataController inside ProgressFragment's layout, with a
 * "label" header row before the transactions. onResume turns the loading state on and, while the
 * controller is still loading its initial data, waits on an init listener before calling
 * fillItems; otherwise it fills at once. fillItems registers a deals listener that keeps mDeals in
 * step with additions and deletions, and every change goes through refillItems, which rebuilds the
 * adapter's rows. Both listeners are removed in onDestroyView.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.DealsAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Transaction;

import java.util.ArrayList;

public class DealsFragment extends ProgressFragment {

    public static final String TAG = DealsFragment.class.getSimpleName();

    /**
     * Array copy of mDeals that setDealsItems turns into rows.
     */
    protected Transaction[] mTransactions;
    protected RecyclerView mRecyclerView;
    private ArrayList<Object> mItems;
    protected ArrayList<Transaction> mDeals = new ArrayList<>();
    /**
     * Current deals listener; fillItems removes the previous one before adding a new one, so
     * repeated onResume calls leave one registered.
     */
    private ApplicationDataController.onDealsDataListener listener;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The list is inflated on its own and added to the parent's inner layout; the view
        // returned is the parent's.
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_deals, container, false);
        getInnerLinearLayout().addView(mRecyclerView);
        setupRecyclerView(mRecyclerView);
        return v;
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mTransactions = new Transaction[]{};
        mItems = new ArrayList<>();
        mRecyclerView.setAdapter(new DealsAdapter(getActivity(), mItems));
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);
        setLoadingVisibility(true);
        setForcedLoadingVisibility(true);

        // Wait for the initial data before filling the list
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    setLoadingVisibility(false);
                    setForcedLoadingVisibility(false);
                    fillItems();
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);
        } else {
            setLoadingVisibility(false);
            setForcedLoadingVisibility(false);
            fillItems();
        }
    }

    private void fillItems() {
        if (listener != null) {
            ApplicationDataController.getInstance().removeOnDealsDataListener(listener);
        }
        listener = new ApplicationDataController.onDealsDataListener() {
            @Override
            public void onDealsLoadedEvent(ArrayList<Transaction> dealsAdded) {
            }

            @Override
            public void onDealsAdded(Transaction dealAdded) {
                // Re-reads the controller's list and appends the deal only if no deal there has
                // the same id, so a repeated event adds no second row.
                mDeals = ApplicationDataController.getInstance().getDeals();
                boolean exists = false;
                for (Transaction deal : mDeals) {
                    if (deal.getId().equals(dealAdded.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    mDeals.add(dealAdded);
                }
                refillItems();
            }

            @Override
            public void onDealsDeleted(String dealsDeletedId) {
                mDeals = ApplicationDataController.getInstance().getDeals();
                // Removes the first deal with that id and leaves the loop at once, so the for-each
                // does not continue over a list it has just changed.
                for (Transaction deal : mDeals) {
                    if (deal.getId().equals(dealsDeletedId)) {
                        mDeals.remove(deal);
                        break;
                    }
                }
                refillItems();
            }

            @Override
            public void onDealsLoadError(String error) {

            }
        };
        ApplicationDataController.getInstance().addOnDealsDataListener(listener);
        // Shows the deals already held before any event arrives.
        mDeals = ApplicationDataController.getInstance().getDeals();
        refillItems();
    }

    private void setDealsItems() {
        mItems = new ArrayList<>();
        // The string "label" is a header row at index 0, so transaction i sits at row i + 1.
        mItems.add("label");
        for (Transaction transaction : mTransactions) {
            mItems.add(transaction);
        }
    }

    private void refillItems() {
        ArrayList<Transaction> deals = new ArrayList<Transaction>();
        deals.addAll(mDeals);

        // Copies mDeals into an array so the rows are built from a fixed snapshot.
        mTransactions = deals.toArray(new Transaction[deals.size()]);
        setDealsItems();
        ((DealsAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mInitDataListener is null here if the screen never had to wait for initial data.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
        ApplicationDataController.getInstance().removeOnDealsDataListener(listener);
    }
}
