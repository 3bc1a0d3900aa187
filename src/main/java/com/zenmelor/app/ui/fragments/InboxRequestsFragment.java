/*
 * Lists the user's received and sent requests in a RecyclerView: a received header with its
 * requests, then a sent header with its requests, each group ordered newest first. onResume calls
 * loadData, which defers to the user-loaded event when no local user is set and otherwise calls
 * fillItems directly. fillItems swaps in a fresh pair of listeners on the
 * ApplicationDataController singleton, which keeps mZeepSent and mZeepReceived up to date. Every
 * change ends in refillItems, which rebuilds mItems and hands it to the InboxAdapter created in
 * onCreateView. onDestroyView removes the listener pair.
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
import com.zenmelor.app.adapters.InboxAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.OnStartSwipeListener;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InboxRequestsFragment extends ProgressFragment implements OnStartSwipeListener {

    public static final String TAG = InboxFragment.class.getSimpleName();
    /**
     * All received requests followed by all sent ones, rebuilt on each refillItems call and
     * emptied when a load begins.
     */
    protected Request[] mZeeps = new Request[] {};
    /**
     * Assigned from the controller in fillItems and the load events, then sorted in place by
     * setInboxItems.
     */
    protected ArrayList<Request> mZeepSent = new ArrayList();
    protected ArrayList<Request> mZeepReceived = new ArrayList();

    /**
     * Adapter rows: header strings and Request objects in one list.
     */
    protected ArrayList<Object> mItems = new ArrayList();
    protected RecyclerView mRecyclerView;
    /**
     * Stored so that the exact registered instances can be removed later.
     */
    private ApplicationDataController.onZeepSentDataListener mSentListener;
    private ApplicationDataController.onZeepReceivedDataListener mReceivedListener;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Each is set by the first load event of its kind and never reset here. Success is reported
     * only once both are true.
     */
    private boolean LOADEDZEEPSENT = false;
    private boolean LOADEDZEEPRECEIVED = false;

    private interface onLoadingDataListener{
        public void onLoadingSuccess();
        public void onLoadingError();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The RecyclerView is added into the inner layout of the superclass view, and that outer
        // view is what this method returns.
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
        setLoadingVisibility(true);
        // Progress is shown, but the immediate success call below hides it again and redraws from
        // the current fields.
        setForcedLoadingVisibility(true);

        mZeeps = new Request[] {};

        listener.onLoadingSuccess();

        // Without a local user, fillItems waits for the user-loaded event. A user load error does
        // nothing.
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
     * True only when both load events have been received.
     */
    private boolean validateZeepLoaded(){
        return (LOADEDZEEPSENT && LOADEDZEEPRECEIVED);
    }

    /**
     * Each call unregisters the stored pair of listeners, then builds and registers a new pair. It
     * then reads the current lists and redraws.
     */
    private void fillItems(final onLoadingDataListener listener){
        // Both listeners are always assigned together, so a non-null mSentListener means there is
        // a pair to remove.
        if (mSentListener != null) {
            ApplicationDataController.getInstance().removeOnZeepSentDataListener(mSentListener);
            ApplicationDataController.getInstance().removeOnZeepReceivedDataListener(mReceivedListener);
        }
        mSentListener = new ApplicationDataController.onZeepSentDataListener() {
            @Override
            public void onZeepSentLoadedEvent(ArrayList<Request> requests) {
                // Stores the list, then redraws through onLoadingSuccess only if the received side
                // has loaded as well.
                mZeepSent = requests;

                LOADEDZEEPSENT = true;
                if(validateZeepLoaded()){
                    listener.onLoadingSuccess();
                }
            }

            @Override
            public void onZeepSentLoadError(String message) {

            }

            @Override
            public void onZeepSentAdded(Request request) {
                boolean exist = false;
                // Re-reads the controller's sent list, then appends the request only if no entry
                // has the same id, so the same id is never listed twice.
                mZeepSent = ApplicationDataController.getInstance().getZeepSent();

                for(Request r : mZeepSent){
                    if (r.getId().equals(request.getId())){
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    mZeepSent.add(request);
                }

                refillItems();
            }

            @Override
            public void onZeepSentDeleted(String requestId) {
                //If exists a request with the same id remove it
                for(Request r : mZeepSent){
                    if (r.getId().equals(requestId)){
                        // Leaving the loop with break straight after remove stops iteration over
                        // the changed list, so only the first match is removed.
                        mZeepSent.remove(r);
                        break;
                    }
                }

                refillItems();
            }
        };

        mReceivedListener = new ApplicationDataController.onZeepReceivedDataListener() {
            @Override
            public void onZeepReceivedLoadedEvent(ArrayList<Request> requests) {
                mZeepReceived = requests;

                LOADEDZEEPRECEIVED = true;
                if(validateZeepLoaded()){
                    listener.onLoadingSuccess();
                }
            }

            @Override
            public void onZeepReceivedLoadError(String message) {

            }

            @Override
            public void onZeepReceivedAdded(Request request) {
                // The id check runs on the list the fragment holds, without re-reading it from the
                // controller as the sent side does.
                boolean exist = false;

                for(Request r : mZeepReceived){
                    if (r.getId().equals(request.getId())){
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    mZeepReceived.add(request);
                }

                refillItems();
            }

            @Override
            public void onZeepReceivedDeleted(String requestId) {
                //If exists a request with the same id remove it
                for(Request r : mZeepReceived){
                    if (r.getId().equals(requestId)){
                        mZeepReceived.remove(r);
                        break;
                    }
                }

                refillItems();
            }
        };

        // Registers first, then reads the current lists and draws them at once.
        ApplicationDataController.getInstance().addOnZeepSentDataListener(mSentListener);
        ApplicationDataController.getInstance().addOnZeepReceivedDataListener(mReceivedListener);
        mZeepSent = ApplicationDataController.getInstance().getZeepSent();
        mZeepReceived = ApplicationDataController.getInstance().getZeepReceived();

        refillItems();
    }

    private void setInboxItems(){
        mItems = new ArrayList<>();

        // Received
        mItems.add(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_received));
        Collections.sort(mZeepReceived, new Comparator<Request>() {
            @Override
            public int compare(Request o1, Request o2) {
                // Swapped arguments sort by creation value in descending order, so the newest
                // request comes first.
                return o2.getCreatedAt().compareTo(o1.getCreatedAt());
            }
        });
        for (Request request : mZeepReceived) {
            mItems.add(request);
        }

        // Sent
        mItems.add(MainApp.getInstance().getApplicationContext().getString(R.string.request_zeep_sent));
        Collections.sort(mZeepSent, new Comparator<Request>() {
            @Override
            public int compare(Request o1, Request o2) {
                return o2.getCreatedAt().compareTo(o1.getCreatedAt());
            }
        });
        for (Request request : mZeepSent) {
            mItems.add(request);
        }
    }

    private void refillItems() {
        ArrayList<Request> zeeps = new ArrayList();
        // The order here, received then sent, matches the order of the groups in mItems.
        zeeps.addAll(mZeepReceived);
        zeeps.addAll(mZeepSent);
        mZeeps = zeeps.toArray(new Request[zeeps.size()]);

        setInboxItems();
        ((InboxAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    private void setupRecyclerView(FragmentActivity activity, RecyclerView recyclerView) {
        // The adapter starts with this list, but setInboxItems replaces mItems later, so updates
        // reach the adapter only through refill.
        mItems = new ArrayList();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()));
        InboxAdapter adapter = new InboxAdapter(activity, mItems, this);
        recyclerView.setAdapter(adapter);

        // The adapter supplies the swipe callback and also receives this fragment as its
        // OnStartSwipeListener.
        mItemTouchHelper = new ItemTouchHelper(adapter.getTouchCallback());

        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity();

        // A fresh load runs on every resume, and fillItems drops the earlier listeners first.
        loadData(new onLoadingDataListener() {
            @Override
            public void onLoadingSuccess() {
                setLoadingVisibility(false);
                setForcedLoadingVisibility(false);
                setLoadingVisibility(false);
                // Clears the progress views and redraws from the lists currently held.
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
        // Once the view is destroyed, controller events no longer reach this fragment's list.
        ApplicationDataController.getInstance().removeOnZeepSentDataListener(mSentListener);
        ApplicationDataController.getInstance().removeOnZeepReceivedDataListener(mReceivedListener);
    }

    @Override
    public void onStartSwipe(RecyclerView.ViewHolder viewHolder) {

    }
}
