/*
 * Shows the controller's remittances in a RecyclerView placed inside the progress layout from
 * ProgressFragment. On every resume it shows loading, waits for the controller's initial data if
 * it is still loading, and then fillItems registers a remittance listener and fills the list. The
 * adapter gets a list whose first item is the string "label", followed by the remittances, and
 * this list is rebuilt in full after each add or delete event. Both listeners are removed from the
 * controller when the view is destroyed.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.RemittancesAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Remittance;

import java.util.ArrayList;

public class RemittancesFragment extends ProgressFragment {

    public static final String TAG = RemittancesFragment.class.getSimpleName();

    /**
     * Latest list taken from the controller; refillItems copies it into mRemittanceArray before
     * building mItems.
     */
    protected ArrayList<Remittance> mRemittances = new ArrayList<>();
    /**
     * Adapter rows: a "label" entry at index 0, then one Remittance per row.
     */
    private ArrayList<Object> mItems;
    protected RecyclerView mRecyclerView;
    protected Remittance[] mRemittanceArray;

    private ApplicationDataController.onRemittancesDataListener listener;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The RecyclerView is inflated on its own and added to the base class's inner layout; the
        // base view is what gets returned.
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_remittances, container, false);
        getInnerLinearLayout().addView(mRecyclerView);
        setupRecyclerView((RecyclerView) mRecyclerView);

        return v;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mRemittanceArray = new Remittance[]{};
        mItems = new ArrayList<>();
        // The adapter starts with an empty list; refillItems hands it later lists through refill.
        mRecyclerView.setAdapter(new RemittancesAdapter(getActivity(), mItems));
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // Loading stays visible until the controller's data is there, either now or through the
        // init-data listener.
        activity.setProgressBarIndeterminateVisibility(true);
        setLoadingVisibility(true);
        setForcedLoadingVisibility(true);

        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {

            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    RemittancesFragment.this.setLoadingVisibility(false);
                    RemittancesFragment.this.setForcedLoadingVisibility(false);
                    fillItems();
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);
        } else {
            RemittancesFragment.this.setLoadingVisibility(false);
            RemittancesFragment.this.setForcedLoadingVisibility(false);
            fillItems();
        }
    }

    private void fillItems() {
        // Removes the listener left by an earlier resume first, so repeated resumes keep one
        // remittance listener registered in the controller.
        if (listener != null) {
            ApplicationDataController.getInstance().removeOnRemittancesDataListener(listener);
        }
        listener = new ApplicationDataController.onRemittancesDataListener() {
            @Override
            public void onRemittancesLoadedEvent(ArrayList<Remittance> remittances) {
            }

            @Override
            public void onRemittancesAdded(Remittance remittance) {
                // Fetches the controller list and appends the remittance only if no entry has the
                // same id, so a repeated add event still gives one row.
                boolean exist = false;
                mRemittances = ApplicationDataController.getInstance().getRemittances();
                for (Remittance r : mRemittances) {
                    if (r.getId().equals(remittance.getId())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    mRemittances.add(remittance);
                }
                refillItems();
            }

            @Override
            public void onRemittancesDeleted(String remittanceId) {
                mRemittances = ApplicationDataController.getInstance().getRemittances();
                // Removes only the first entry with that id; breaking right after remove stops the
                // for-each from going on over the changed list.
                for (Remittance r : mRemittances) {
                    if (r.getId().equals(remittanceId)) {
                        mRemittances.remove(r);
                        break;
                    }
                }
                refillItems();
            }

            @Override
            public void onRemittancesLoadError(String error) {

            }
        };
        ApplicationDataController.getInstance().addOnRemittanceDataListener(listener);
        mRemittances = ApplicationDataController.getInstance().getRemittances();
        refillItems();
    }

    private void setmRemittancesItems() {
        mItems = new ArrayList<>();
        mItems.add("label");
        for (Remittance r : mRemittanceArray) {
            mItems.add(r);
        }
    }

    /**
     * Goes from list to array to mItems with its header, then hands the new rows to the adapter
     * through refill.
     */
    private void refillItems() {
        ArrayList<Remittance> remittances = new ArrayList<>();
        remittances.addAll(mRemittances);
        mRemittanceArray = remittances.toArray(new Remittance[remittances.size()]);
        setmRemittancesItems();
        ((RemittancesAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    @Override
    public void onDestroyView() {
        // Both registrations are dropped so the controller stops calling refillItems after the
        // view is destroyed.
        super.onDestroyView();
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
        ApplicationDataController.getInstance().removeOnRemittancesDataListener(listener);
    }
}
