/*
 * Lists the local user's chats in a RecyclerView, newest first, inside the base layout built by
 * ProgressFragment. Every onResume runs loadData, which waits on ApplicationDataController for the
 * local user if needed and then calls fillItems. fillItems registers one chat listener and reads
 * the current chats. On each added or deleted chat the list is read again, copied into mChats,
 * sorted by update time and passed to InboxAdapter through refill. onDestroyView unregisters the
 * chat listener and clears the field.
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
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InboxChatFragment extends ProgressFragment implements OnStartSwipeListener {
    public static final String TAG = InboxChatFragment.class.getSimpleName();

    protected Request[] mZeeps = {};
    protected Chat[] mChats = {};
    protected ArrayList<Request> mZeepAccepted = new ArrayList<>();
    protected ArrayList<Chat> mChat = new ArrayList<>();
    /**
     * Chat listener currently registered with the controller; it is null before the first
     * fillItems and after onDestroyView, which is why both of them check it before removing.
     */
    private ApplicationDataController.onChatDataListener mChatListener;
    protected ArrayList<Object> mItems = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    private ApplicationDataController.onZeepAcceptedDataListener mZeepAcceptedListener;
    private ItemTouchHelper mItemTouchHelper;

    protected View rootView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base view from ProgressFragment is what gets returned; the RecyclerView only lives
        // inside its inner linear layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflate CONTENT and add it to the BASE_LAYOUT
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_inbox_chat, container, false);
        getInnerLinearLayout().addView(mRecyclerView);
        setupRecyclerView(getActivity(), mRecyclerView);

        // Return the BASE_LAYOUT (not the inflated view)
        return rootView;

    }

    @Override
    public void onStartSwipe(RecyclerView.ViewHolder viewHolder) {

    }

    private interface onLoadingDataListener {
        void onLoadingSuccess();
        void onLoadingError();
    }

    /**
     * Turns on the forced loading state and fills the list only once a local user exists. Example:
     * on a cold start getLocalUser() is null, so a user listener is added and loading stays
     * visible until onUserLoadedEvent hides it, rebuilds the adapter and calls fillItems; on a
     * later resume the user is already there and fillItems runs at once.
     */
    private void loadData() {

        setLoadingVisibility(true);
        setForcedLoadingVisibility(true);
        mZeeps = new Request[0];
        if (ApplicationDataController.getInstance().getLocalUser() == null) {
            // Wait for the local user before loading the chats
            ApplicationDataController.getInstance().addOnUserDataListener(new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User obj) {
                    setLoadingVisibility(false);
                    setForcedLoadingVisibility(false);
                    setupRecyclerView(getActivity(), mRecyclerView);
                    fillItems();
                }

                @Override
                public void onUserLoadError(String error) {

                }
            });

        } else {
            setLoadingVisibility(false);
            setForcedLoadingVisibility(false);
            fillItems();
        }
    }

    /**
     * Removing the previous listener first keeps at most one chat listener from this fragment
     * registered, even though each resume calls this again.
     */
    private void fillItems() {
        if (mChatListener != null) {
            ApplicationDataController.getInstance().removeOnChatDataListener(mChatListener);
        }
        mChatListener = new ApplicationDataController.onChatDataListener(){

            @Override
            public void onChatLoadedEvent(ArrayList<Chat> data) {
                // Only stores the list; no refill happens here, so the rows change on the next add
                // or delete event or the next fillItems.
                mChat = data;
            }

            @Override
            public void onChatLoading() {
                setLoadingVisibility(true);
                setForcedLoadingVisibility(true);
            }

            @Override
            public void onChatLoadError(String error) {

            }

            @Override
            public void onChatFinished() {
                setLoadingVisibility(false);
                setForcedLoadingVisibility(false);
            }

            @Override
            public void onChatAdded(Chat obj) {
                // The whole list is read again from the controller rather than inserting obj, then
                // every row is rebuilt.
                mChat = ApplicationDataController.getInstance().getChats();
                refillItems(true);
            }

            @Override
            public void onChatDeleted(String objectId) {
                mChat = ApplicationDataController.getInstance().getChats();
                refillItems(true);
            }
        };

        // The listener is added before the current chats are read, so a change reported after the
        // read still triggers a refill.
        ApplicationDataController.getInstance().addOnChatDataListener(mChatListener);
        mChat = ApplicationDataController.getInstance().getChats();
        refillItems(true);
    }

    private void setInboxItems() {
        mItems = new ArrayList<>();

        // Newest first
        Collections.sort(mZeepAccepted, new Comparator<Request>() {
            public int compare(Request o1, Request o2) {
                return (o1.getUpdatedAt().getTime() < o2.getUpdatedAt().getTime() ? 1 : (o1.getUpdatedAt().getTime() > o2.getUpdatedAt().getTime() ? -1 : 0));
            }
        });

        for (Request zeep : mZeepAccepted) {
            mItems.add(zeep);
        }
    }

    //////CHAT
    private void setInboxItems(boolean isChats) {
        mItems = new ArrayList<>();

        // Newest first
        Collections.sort(mChat, new Comparator<Chat>() {
            // Sorts mChat in place by comparing the long times directly: a chat updated at 2000 ms
            // gets -1 against one at 1000 ms, so it comes first; equal times give 0.
            public int compare(Chat o1, Chat o2) {
                return (o1.getUpdatedAt().getTime() < o2.getUpdatedAt().getTime() ? 1 : (o1.getUpdatedAt().getTime() > o2.getUpdatedAt().getTime() ? -1 : 0));
            }
        });

        for (Chat chat : mChat) {
            mItems.add(chat);
        }
    }


    @Deprecated
    private void refillItems() {
        ArrayList<Request> zeeps = new ArrayList<>();
        zeeps.addAll(mZeepAccepted);
        mZeeps = zeeps.toArray(new Request[zeeps.size()]);
        setInboxItems();
        ((InboxAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }

    ////CHAT
    private void refillItems(boolean isChats) {
        // Copies mChat into the mChats array, then rebuilds the rows; isChats only selects the
        // chat overload of setInboxItems.
        ArrayList<Chat> zeeps = new ArrayList<>();
        zeeps.addAll(mChat);
        mChats = zeeps.toArray(new Chat[zeeps.size()]);
        setInboxItems(isChats);
        ((InboxAdapter) mRecyclerView.getAdapter()).refill(mItems);
    }
    private void setupRecyclerView(FragmentActivity context, RecyclerView recyclerView) {
        mItems = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MainApp.getInstance().getApplicationContext()));
        // The adapter starts with an empty list and gets rows through refill; the layout manager
        // takes the application context from MainApp, not the activity.
        InboxAdapter mAdapter = new InboxAdapter(context, new ArrayList<>(), this);
        recyclerView.setAdapter(mAdapter);

        mItemTouchHelper = new ItemTouchHelper(mAdapter.getTouchCallback());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity();

        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ApplicationDataController.getInstance().removeOnZeepAcceptedDataListener(mZeepAcceptedListener);
        if (mChatListener != null) {
            ApplicationDataController.getInstance().removeOnChatDataListener(mChatListener);
            mChatListener = null;
        }
    }
}
