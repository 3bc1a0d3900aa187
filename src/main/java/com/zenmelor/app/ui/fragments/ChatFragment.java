/*
 * Shows one chat conversation in a list and lets the user send text or location messages. The
 * hosting activity's intent picks the chat, either through a "RequestId" extra looked up in the
 * shared data controller's request table, or through a "ChatId" extra. On each resume the fragment
 * rebuilds the list from the controller's cached messages and asks the controller for the latest
 * page through messagedDataListener. Swipe-refresh widens the requested window by 50, and older
 * messages arriving later are put at the top. Sent messages go to APIController and are not added
 * to the list directly; live messages reach the list through onMessageAdded.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.ChatAdapter;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.fcm.ZenmelorNotifier;
import com.zenmelor.app.helpers.Util;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.AppCoreActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatFragment extends Fragment {

    private FragmentActivity mActivity;
    private EditText mMessageText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mSendButton;
    private RecyclerView mRecyclerView;
    private ChatAdapter mAdapter;

    private Chat mChat;

    /**
     * Messages known for the current chat; pages of older messages are inserted at index 0 and
     * live messages are appended at the end.
     */
    private ArrayList<Message> mMessages;
    /**
     * The adapter's list. setMessageItems rebuilds it as a copy of mMessages; otherwise it is
     * changed in step with mMessages so that position-based adapter notifications match.
     */
    private ArrayList<Object> mItems;
    /**
     * Set by sendMessage to the send time in milliseconds, as text.
     */
    private String mLastMessageId = "";
    /**
     * Cleared when a loaded page brings fewer than 50 unseen messages.
     */
    private boolean continueSearch = true;
    /**
     * Size of the message window requested from the data controller: reset to 50 on resume, raised
     * by 50 per refresh and by 1 per live message.
     */
    private int lastMessagesCount = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        // Binds only the attachment button's click to onBtnAttachmentClick; the other views are
        // looked up by hand below.
        ButterKnife.bind(this, v);

        mSendButton = v.findViewById(R.id.btn_send);
        mMessageText = v.findViewById(R.id.etxt_message);

        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    refreshItems();
                }
            }
        );

        mRecyclerView = v.findViewById(R.id.recyclerview);
        // Creates mMessages, mItems and mAdapter, which fillItems relies on once onResume runs.
        setupRecyclerView(mRecyclerView);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(mMessageText.getText().toString());
            }
        });

        // Does nothing unless the activity already has a focused view.
        hideKeyboard(getActivity());

        mMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
           @Override
           public void onFocusChange(View view, boolean b) {
               // b is true when the input gains focus.
               if (b) { showSoftKeyboard(view); }
           }
       });

        return v;
    }

    /**
     * Only the send_location item is handled; any other item returns false.
     */
    @OnClick(R.id.btn_attachment) void onBtnAttachmentClick(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);

        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.send_location:
                        // The tap counts as handled even when requestPermissions returns false, in
                        // which case nothing is sent.
                        boolean hasPermission = ((AppCoreActivity)getActivity()).requestPermissions();
                        if (hasPermission) {
                            MainApp app = (MainApp)getActivity().getApplication();
                            app.getLastLocation(
                                new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // A null location sends nothing, and a failed lookup is
                                        // ignored.
                                        if (location != null) {
                                            sendLocationMessage(location);
                                        }
                                    }
                                },
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                }
                            );
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        };

        popup.setOnMenuItemClickListener(listener);
        popup.inflate(R.menu.chat_attachment_menu);
        popup.show();
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually takes focus.
        if(view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(Activity activity) {
        if(activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Encodes the position as text, for example latitude 1.5 and longitude 2.5 give
     * "[LOCATION]1.5:2.5[/LOCATION]". The prefix lets the send-error handler tell location
     * messages apart.
     */
    private void sendLocationMessage(Location location) {
        String message = "[LOCATION]" + location.getLatitude() + ":" + location.getLongitude() + "[/LOCATION]";
        sendMessage(message);
    }

    private void sendMessage(final String messageBody){
        Message message = new Message();

        // RequestId takes precedence when both extras are present; the request comes from the
        // controller's cached table.
        if(getActivity().getIntent().hasExtra("RequestId")){
            String requestId = getActivity().getIntent().getExtras().getString("RequestId");
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
            message.setRequest(request);
        }
        else if(getActivity().getIntent().hasExtra("ChatId")){
            String chatId = getActivity().getIntent().getExtras().getString("ChatId");
            Chat chat = ApplicationDataController.getInstance().getChatHash().get(chatId);
            message.setChat(chat);

            // In chat mode the message is also tied to the chat's most recently updated request,
            // if it has any.
            ArrayList<Request> requests = ApplicationDataController.getInstance().getChatRequests(chatId);
            if(requests.size() > 0) {
                // Newest request first
                Collections.sort(requests, new Comparator<Request>() {
                    @Override
                    public int compare(Request r1, Request r2) {
                        // Sorts by update time in descending order: for times 200 and 100, compare
                        // returns -1, so 200 comes first and becomes element 0.
                        return r1.getUpdatedAt().getTime() < r2.getUpdatedAt().getTime()
                                ? 1
                                : r1.getUpdatedAt().getTime() > r2.getUpdatedAt().getTime()
                                ? -1
                                : 0;
                    }
                });
                message.setRequest(requests.get(0));
            }
        }

        message.setUser(ApplicationDataController.getInstance().getLocalUser());
        message.setMessage(messageBody);
        Calendar calendar = Calendar.getInstance();
        // The id is the current time in milliseconds as a decimal string, so 1000 ms gives "1000".
        String messageId = (calendar.getTimeInMillis()) + "";
        message.setCreatedAt(new Date(calendar.getTimeInMillis()));
        message.setId(messageId);

        mLastMessageId = messageId;

        // Scrolls to the last item already in the list. The new message is not inserted here; it
        // appears only if the data listener reports it.
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
        // The input is cleared before the API call, so the error handler can tell whether the user
        // has typed something since.
        mMessageText.setText("");

        // Success changes nothing on screen; on error the text is put back into the input.
        new APIController(getContext()).sendMessage(message, new APIController.SendMessageListener() {
            @Override
            public void onSendMessageEvent(String messageId) {

            }

            @Override
            public void onSendMessageError(String error) {
                // Puts the text back only if the fragment is still attached and the input is still
                // empty, so newer typing is never overwritten. Location messages are never put
                // back.
                if (isAdded() && mMessageText != null && mMessageText.getText().length() == 0
                        && !messageBody.startsWith("[LOCATION]")) {
                    mMessageText.setText(messageBody);
                }
            }
        });
    }


    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        // Stacking from the end keeps a short conversation at the bottom of the screen.
        linearLayoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(linearLayoutManager);

        mMessages = new ArrayList<Message>();
        mItems = new ArrayList<Object>();

        // Both location callbacks open the same map intent, for received and for sent messages.
        mAdapter = new ChatAdapter(
            getActivity(),
            mItems,
            new ChatAdapter.OnLocationMessageCallback() {
                @Override
                public void onLocationMessageReceivedClicked(Message message, User user) {
                    if (message != null) {
                        String lat = Util.getLatLocationMessage(message);
                        String lng = Util.getLngOfLocationMessage(message);
                        // For example, lat "1.5", lng "2.5" and no user give
                        // "geo:1.5,2.5?q=1.5,2.5(U)". The text in parentheses is the label, and it
                        // falls back to "U".
                        Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + ((user != null) ? user.getName() : "U") + ")");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Restricts the intent to the Google Maps app package.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                }

                @Override
                public void onLocationMessageSentClicked(Message message, User user) {
                    if (message != null) {
                        String lat = Util.getLatLocationMessage(message);
                        String lng = Util.getLngOfLocationMessage(message);
                        Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + ((user != null) ? user.getName() : "U") + ")");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                }
            }
        );

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Resets mMessages, then resolves the chat id from the intent. For RequestId, this is the
     * cached request's chat id. It does nothing when the fragment is detached or neither extra is
     * present.
     */
    private void fillItems() {
        mMessages = new ArrayList<Message>();

        if (isAdded()) {
            if(getActivity().getIntent().hasExtra("RequestId")){
                String requestId = getActivity().getIntent().getExtras().getString("RequestId");
                Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
                fillItemsChat(request.getChatId());
            }
            else if(getActivity().getIntent().hasExtra("ChatId")){
                fillItemsChat(getActivity().getIntent().getExtras().getString("ChatId"));
            }
        }
    }

    /**
     * Starts a restart load through the listener when the chat is cached. mMessages is then
     * replaced by the controller's cached messages for the id and the whole list is rebuilt.
     */
    void fillItemsChat (String chatId){
        mChat = ApplicationDataController.getInstance().getChatHash().get(chatId);
        if(mChat != null) {
            loadChatMessages(true);
        }

        mMessages = new ArrayList<Message>();
        mMessages.addAll(ApplicationDataController.getInstance().getChatMessages(chatId));
        refillItems();
    }

    /**
     * Appends only to mItems; the caller adds the message to mMessages to keep both lists in step.
     */
    private void addNewMessage(Message message){
        mItems.add(message);

        // Reattaches the adapter if the RecyclerView has lost it before notifying.
        if(mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyItemInserted(mItems.size()-1);
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
    }

    /**
     * Rebuilds the whole list from mMessages and passes the chat id to the notifier's
     * deleteChatMessages while attached.
     */
    private void refillItems() {
        if(getActivity() != null) {
            // The loaded chat's id, also when the screen was opened by RequestId.
            String chatId = mChat != null ? mChat.getId() : getActivity().getIntent().getExtras().getString("ChatId");
            ZenmelorNotifier.getInstance().deleteChatMessages(chatId);
        }

        setMessageItems();

        // setMessageItems replaced mItems with a new list, so it is passed to the adapter again
        // before the full refresh.
        mAdapter.setItems(mItems);
        mAdapter.notifyDataSetChanged();

        if (mRecyclerView.getAdapter() == null) { mRecyclerView.setAdapter(mAdapter); }
        // Jumps to the bottom only for up to 50 messages. After paging, for example to 120
        // messages, the scroll position is left alone.
        if (mMessages.size() <= 50) {
            mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
        }
    }

    private void setMessageItems() {
        mItems = new ArrayList<Object>();
        mItems.addAll(mMessages);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts again from a 50-message window.
        lastMessagesCount = 50;
        fillItems();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment's listener from the chat it loaded.
        ApplicationDataController.getInstance().removeChatMessagesData(mChat, messagedDataListener);
    }

    /**
     * Widens the window, for example from 50 to 100, and loads without restart, so unseen older
     * messages are prepended by onAllPageLoaded.
     */
    void refreshItems() {
        lastMessagesCount += 50;
        loadChatMessages(false);
    }

    private void loadChatMessages(boolean restart){
        ApplicationDataController.getInstance().loadChatMessagesData(mChat, messagedDataListener, lastMessagesCount, restart, false);
    }

    void onItemsLoadComplete() {
        // Stops the swipe-refresh spinner.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Receives the results of every load this fragment starts; its callbacks update mMessages and
     * mItems.
     */
    ApplicationDataController.onMessagedDataListener messagedDataListener = new ApplicationDataController.onMessagedDataListener() {
        @Override
        public void onMessageAdded(Message message) {
            // Each live message widens the window by one, so the next request still covers the
            // same older messages.
            lastMessagesCount++;
            if(mMessages == null)
                mMessages = new ArrayList<>();

            mMessages.add(message);
            addNewMessage(message);
        }

        @Override
        public void onMessageDeleted(String messageId) {

        }

        @Override
        public void onAllPageLoaded(List<Message> messageList, boolean restart) {

            if(mMessages == null){
                mMessages = new ArrayList<>();
            }

            List<Message> newMessagesList =  new ArrayList<>();

            // Keeps only messages whose id, compared case-insensitively, is not already in
            // mMessages; this is a linear scan per incoming message.
            for(Message message : messageList) {
                boolean newMessage = true;
                for (int i = 0; i < mMessages.size(); i++) {
                    Message oldMessage = mMessages.get(i);
                    if (message.getId().equalsIgnoreCase(oldMessage.getId())) {
                        newMessage = false;
                        break;
                    }
                }

                if(newMessage){
                    newMessagesList.add(message);
                }
            }

            // Nothing unseen: loading stops and the spinner is cleared.
            if(newMessagesList.isEmpty()) {
                continueSearch = false;
                onItemsLoadComplete();
            } else {
                // A page with fewer than 50 unseen messages is treated as the last one.
                if (newMessagesList.size() < 50) {
                    continueSearch = false;
                }

                mMessages.addAll(0, newMessagesList);

                // A restart load rebuilds the list from scratch. A refresh inserts the same
                // messages at the top of mItems, for example 30 new messages fill positions 0 to
                // 29, and then scrolls to position 29, just above the older view.
                if(restart){
                    refillItems();
                } else {
                    mItems.addAll(0, newMessagesList);
                    mAdapter.notifyItemRangeInserted(0, newMessagesList.size());
                    if (mRecyclerView.getAdapter() == null) { mRecyclerView.setAdapter(mAdapter); }
                    mRecyclerView.scrollToPosition(newMessagesList.size()-1);
                }

                onItemsLoadComplete();
            }
        }

        // Neither this callback nor the load-error one below does anything.
        @Override
        public void onMessageLoadedEvent(ArrayList<Message> messages) {
        }

        @Override
        public void onMessageLoadError(String error) {}
    };
}
