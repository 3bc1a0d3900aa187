/*
 * Shows the received and sent remittance requests in one RecyclerView list, each group under a
 * string header and sorted newest first. On each resume, loadData waits for the local user if none
 * is set yet. fillItems then registers a sent listener and a received listener on the
 * ApplicationDataController singleton and copies its current lists. Every load path and data event
 * ends in refillItems, which rebuilds mItems through setInboxItems and hands it to the
 * InboxRemittancesAdapter. refillItems reads the adapter that setupRecyclerView installs, so
 * onCreateView must run before any refill; onDestroyView unregisters the listener pair.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.InboxRemittancesAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.OnStartSwipeListener;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InboxRemittancesRequestsFragment extends ProgressFragment implements OnStartSwipeListener {

    public static final String TAG = InboxFragment.class.getSimpleName();
    /**
     * Flat array of the received requests followed by the sent ones. Each refillItems call
     * rebuilds it, and loadData empties it at the start of a load.
     */
    protected Request[] mRemittances = new Request[] {};
    /**
     * Both lists are replaced wholesale in fillItems and by the load events. setInboxItems then
     * sorts them in place.
     */
    protected ArrayList<Request> mRemittancesSent = new ArrayList();
    protected ArrayList<Request> mRemittancesReceived = new ArrayList();
    /**
     * Rows for the adapter, mixing header strings with Request objects, hence the Object element
     * type.
     */
    protected ArrayList<Object> mItems = new ArrayList();
    protected RecyclerView mRecyclerView;
    /**
     * The current listener pair is kept so that fillItems and onDestroyView can unregister the
     * same instances that were registered.
     */
    private ApplicationDataController.onRemittancesSentDataListener mSentListener;
    private ApplicationDataController.onRemittancesReceivedDataListener mReceivedListener;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Each flag is set by the first load event of its kind and is not cleared anywhere in this
     * class. Once both are true, every later load event reports success.
     */
    private boolean LOADEDZEEPSENT = false;
    private boolean LOADEDZEEPRECEIVED = false;

    /**
     * Signals the end of a load; the implementation in onResume hides the progress views and
     * redraws.
     */
    private interface onLoadingDataListener{
        public void onLoadingSuccess();
        public void onLoadingError();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is returned, and the inflated RecyclerView is added inside its inner
        // linear layout instead of serving as the root.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_inbox_requests, container, false);
        getInnerLinearLayout().addView(mRecyclerView);
        setupRecyclerView(getActivity(), mRecyclerView);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadData(final onLoadingDataListener listener){
        // The progress views are shown first, but the success call just below hides them again and
        // redraws with whatever lists the fields already hold.
        setLoadingVisibility(true);
        setForcedLoadingVisibility(true);
        mRemittances = new Request[] {};

        listener.onLoadingSuccess();

        // With no local user yet, the listeners are only registered once the user loads. Nothing
        // happens on a user load error.
        if(ApplicationDataController.getInstance().getLocalUser() == null){
            ApplicationDataController.getInstance().addOnUserDataListener(
                    new ApplicationDataController.onUserDataListener() {
                        @Override
                        public void onUserLoadedEvent(User user) {
                            fillItems(listener);
                        }

                        @Override
                        public void onUserLoadError(String message) {

                        }
                    }
            );
        } else {
            fillItems(listener);
        }
    }

    /**
     * True only after both a sent and a received load event have arrived.
     */
    private boolean validateZeepLoaded(){
        return (LOADEDZEEPSENT && LOADEDZEEPRECEIVED);
    }

    /**
     * Each call unregisters the stored pair of listeners, then builds and registers a new pair. It
     * then reads the current lists and redraws.
     */
    private void fillItems(final onLoadingDataListener listener){
        // Checking mSentListener alone is enough, because fillItems assigns both listeners
        // together.
        if (mSentListener != null) {
            ApplicationDataController.getInstance().removeOnRemittancesSentDataListener(mSentListener);
            ApplicationDataController.getInstance().removeOnRemittancesReceivedDataListener(mReceivedListener);
        }
        mSentListener = new ApplicationDataController.onRemittancesSentDataListener() {
            @Override
            public void onRemittancesSentLoadedEvent(ArrayList<Request> requests) {
                // Takes the delivered list but does not redraw directly. A redraw comes only
                // through onLoadingSuccess, once the received side has also loaded.
                mRemittancesSent = requests;

                LOADEDZEEPSENT = true;
                if(validateZeepLoaded()){
                    listener.onLoadingSuccess();
                }
            }

            @Override
            public void onRemittancesSentLoadError(String message) {

            }

            @Override
            public void onRemittancesSentAdded(Request request) {
                boolean exist = false;
                // The list is re-read from the controller before the id check. For example, if it
                // already holds a request with the same id as the added one, exist becomes true
                // and nothing is appended.
                mRemittancesSent = ApplicationDataController.getInstance().getRemittancesSent();

                for(Request r : mRemittancesSent){
                    if (r.getId().equals(request.getId())){
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    mRemittancesSent.add(request);
                }

                refillItems();
            }

            @Override
            public void onRemittancesSentDeleted(String requestId) {
                //If exists a request with the same id remove it
                for(Request r : mRemittancesSent){
                    if (r.getId().equals(requestId)){
                        // The break right after remove ends the for-each loop before the iterator
                        // moves on over the changed list, so only the first request with that id
                        // is removed.
                        mRemittancesSent.remove(r);
                        break;
                    }
                }

                refillItems();
            }
        };

        mReceivedListener = new ApplicationDataController.onRemittancesReceivedDataListener() {
            @Override
            public void onRemittancesReceivedLoadedEvent(ArrayList<Request> requests) {
                mRemittancesReceived = requests;

                LOADEDZEEPRECEIVED = true;
                if(validateZeepLoaded()){
                    listener.onLoadingSuccess();
                }
            }

            @Override
            public void onRemittancesReceivedLoadError(String message) {

            }

            @Override
            public void onRemittancesReceivedAdded(Request request) {
                // Unlike the sent side, this check runs on the list the fragment already holds,
                // without re-reading it from the controller.
                boolean exist = false;

                for(Request r : mRemittancesReceived){
                    if (r.getId().equals(request.getId())){
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    mRemittancesReceived.add(request);
                }

                refillItems();
            }

            @Override
            public void onRemittancesReceivedDeleted(String requestId) {
                //If exists a request with the same id remove it
                for(Request r : mRemittancesReceived){
                    if (r.getId().equals(requestId)){
                        mRemittancesReceived.remove(r);
                        break;
                    }
                }

                refillItems();
            }
        };

        // The listeners are registered before the current lists are read, and refillItems then
        // draws those lists without waiting for a load event.
        ApplicationDataController.getInstance().addOnRemittancesSentDataListener(mSentListener);
        ApplicationDataController.getInstance().addOnRemittancesReceivedDataListener(mReceivedListener);
        mRemittancesSent = ApplicationDataController.getInstance().getRemittancesSent();
        mRemittancesReceived = ApplicationDataController.getInstance().getRemittancesReceived() ;

        refillItems();
    }

    /**
     * Builds mItems as: the received header, the received requests, the sent header, then the sent
     * requests. Both headers are added even when their lists are empty.
     */
    private void setInboxItems(){
        mItems = new ArrayList<>();

        // Received
        mItems.add(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_received));
        Collections.sort(mRemittancesReceived, new Comparator<Request>() {
            @Override
            public int compare(Request o1, Request o2) {
                // Comparing o2 to o1 gives descending order, so a request with a later creation
                // value comes before an earlier one.
                return o2.getCreatedAt().compareTo(o1.getCreatedAt());
            }
        });
        for (Request request : mRemittancesReceived) {
            mItems.add(request);
        }

        // Sent
        mItems.add(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_sent));
        Collections.sort(mRemittancesSent, new Comparator<Request>() {
            @Override
            public int compare(Request o1, Request o2) {
                return o2.getCreatedAt().compareTo(o1.getCreatedAt());
            }
        });
        for (Request request : mRemittancesSent) {
            mItems.add(request);
        }
    }

    private void refillItems() {
        // The received requests go before the sent ones, matching the group order in
        // setInboxItems.
        ArrayList<Request> remittances = new ArrayList();
        remittances.addAll(mRemittancesReceived);
        remittances.addAll(mRemittancesSent);
        mRemittances = remittances.toArray(new Request[remittances.size()]);

        setInboxItems();
        ((InboxRemittancesAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    private void setupRecyclerView(FragmentActivity activity, RecyclerView recyclerView) {
        // mItems goes to the adapter here, but setInboxItems later replaces it with a new list, so
        // later rows reach the adapter only through refill.
        mItems = new ArrayList();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()));
        InboxRemittancesAdapter adapter = new InboxRemittancesAdapter(activity, mItems, this);
        recyclerView.setAdapter(adapter);

        // Swipe handling uses the adapter's own touch callback, and the adapter also receives this
        // fragment as its OnStartSwipeListener.
        mItemTouchHelper = new ItemTouchHelper(adapter.getTouchCallback());

        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity();

        // Each resume starts a new load, and fillItems drops the previous listener pair before
        // creating a new one.
        loadData(new onLoadingDataListener() {
            @Override
            public void onLoadingSuccess() {
                setLoadingVisibility(false);
                setForcedLoadingVisibility(false);
                setLoadingVisibility(false);
                // Hides the progress views, then redraws from the lists currently held.
                refillItems();
            }

            @Override
            public void onLoadingError() {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the current pair so that later controller events no longer reach refillItems
        // after the RecyclerView is gone.
        ApplicationDataController.getInstance().removeOnRemittancesSentDataListener(mSentListener);
        ApplicationDataController.getInstance().removeOnRemittancesReceivedDataListener(mReceivedListener);
    }

    @Override
    public void onStartSwipe(RecyclerView.ViewHolder viewHolder) {

    }
}
