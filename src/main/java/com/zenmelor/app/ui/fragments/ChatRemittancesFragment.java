/*
 * Shows one remittance chat as a scrolling message list, sends typed text or the device location
 * into it, and pages older messages in on pull to refresh. The chat is picked from the hosting
 * activity's intent, either directly by a "ChatId" extra or through the cached request under a
 * "RequestId" extra. onResume resets the page size and calls fillItems, which shows the messages
 * the controller already holds and asks ApplicationDataController to load more through
 * messagedDataListener. That listener appends live messages and prepends older pages, so mMessages
 * and the adapter's mItems must be changed together.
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

public class ChatRemittancesFragment extends Fragment {

    private FragmentActivity mActivity;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mSendButton;
    private EditText mMessageText;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Chat resolved from the intent in fillItemsChat; null until then, and it is also the key
     * passed when unregistering the listener in onDestroy.
     */
    private Chat mChat;
    /**
     * Messages loaded so far; onAllPageLoaded puts new pages at the front and onMessageAdded adds
     * at the end.
     */
    private ArrayList<Message> mMessages;
    /**
     * Rows handed to the adapter; refillItems rebuilds it as a copy of mMessages, while the
     * listener inserts into it in place.
     */
    private ArrayList<Object> mItems;
    private ChatAdapter mAdapter;
    /**
     * Id of the last message sent from this screen, which is its send time in milliseconds as
     * text.
     */
    private String mLastMessageId = "";
    /**
     * Cleared once a loaded page brings no new messages, or fewer than 50.
     */
    private boolean continueSearch = true;
    /**
     * How many messages the next load asks for: reset to 50 in onResume, raised by 50 on each pull
     * to refresh and by one for each live message, so after one pull with no live messages it asks
     * for 100.
     */
    private int lastMessagesCount = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();

        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        // Binds the @OnClick handler for the attachment button through
        // ChatRemittancesFragment_ViewBinding; the other views are looked up by hand below.
        ButterKnife.bind(this, v);

        mSendButton = (FloatingActionButton) v.findViewById(R.id.btn_send);
        mMessageText = (EditText) v.findViewById(R.id.etxt_message);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

        // Pull to refresh loads older messages
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshItems();
                    }
                }
        );

        // Set up the RecyclerView
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        // Creates mMessages, mItems and the adapter, which must exist before onResume calls
        // fillItems and the listener starts inserting rows.
        setupRecyclerView((RecyclerView) mRecyclerView);

        //Set up the send button
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever the field holds, including an empty string; sendMessage clears
                // the field.
                sendMessage(mMessageText.getText().toString());
            }
        });

        // Hides any keyboard still open from a focused view, and the focus listener below shows it
        // again when the message field gains focus.
        hideKeyboard(getActivity());
        mMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showSoftKeyboard(view);
                }
            }
        });

        return v;
    }

    /**
     * Only the send_location entry is handled; any other entry returns false so the menu does not
     * consume it.
     */
    @OnClick(R.id.btn_attachment)
    void onBtnAttachmentClick(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.send_location:
                        // Continues only when the host AppCoreActivity reports permission as
                        // granted; otherwise nothing is sent from this tap.
                        boolean permission = ((AppCoreActivity) getActivity()).requestPermissions();
                        if (permission) {
                            MainApp app = (MainApp) getActivity().getApplication();
                            app.getLastLocation(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // A null last known location is dropped without sending, and a
                                    // failure to get one is ignored below.
                                    if (location != null) {
                                        sendLocationMessage(location);
                                    }
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                }
                            });
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.chat_attachment_menu);
        popup.show();
    }


    public void showSoftKeyboard(View view) {
        // Shows the keyboard only if the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(Activity activity) {
        // Does nothing when there is no activity or no focused view, since the window token comes
        // from the focused view.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void sendLocationMessage(Location location) {
        // Encodes the position as text, e.g. latitude 10.5 and longitude -3.25 become
        // "[LOCATION]10.5:-3.25[/LOCATION]"; the error handler in sendMessage checks for the
        // "[LOCATION]" prefix.
        String message = "[LOCATION]" + location.getLatitude() + ":"
                + location.getLongitude() + "[/LOCATION]";
        sendMessage(message);
    }

    /**
     * Builds a Message tied to the current request or chat, stamps it with the current time and
     * sends it through APIController; it is not added to the list here.
     */
    private void sendMessage(final String messageBody) {
        Message message = new Message();
        // A RequestId extra wins over ChatId; with neither, the message carries only the user and
        // text.
        if (getActivity().getIntent().hasExtra("RequestId")){
            String requestId = getActivity().getIntent().getExtras().getString("RequestId");
            Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
            message.setRequest(request);
        } else if (getActivity().getIntent().hasExtra("ChatId")){
            String chatId = getActivity().getIntent().getExtras().getString("ChatId");
            Chat chat = ApplicationDataController.getInstance().getChatRemittancesHash().get(chatId);
            message.setChat(chat);
            ArrayList<Request> requests = ApplicationDataController.getInstance().getChatRemittancesRequests(chatId);
            // On a ChatId screen the message is linked to the chat's most recently updated
            // request, if the chat has any.
            if (requests.size() > 0){
                // Most recently updated request first
                Collections.sort(requests, new Comparator<Request>() {
                    @Override
                    public int compare(Request m, Request other) {
                        // Ordered in reverse so larger updatedAt times come first: for times 200
                        // and 100 the 200 request compares as -1 and ends up at index 0.
                        return m.getUpdatedAt().getTime() < other.getUpdatedAt().getTime() ? 1 : m.getUpdatedAt().getTime() > other.getUpdatedAt().getTime() ? -1 : 0;
                    }
                });
                message.setRequest(requests.get(0));
            }
        }
        message.setUser(ApplicationDataController.getInstance().getLocalUser());
        message.setMessage(messageBody);

        Calendar calendar = Calendar.getInstance();
        // The same millisecond value serves as both the message id and its createdAt time.
        String messageId = "" + calendar.getTimeInMillis();

        message.setCreatedAt(new Date(calendar.getTimeInMillis()));
        message.setId(messageId);
        mLastMessageId = messageId;

        // Scrolls to the last row currently shown, before the send completes.
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
        mMessageText.setText("");

        new APIController(getContext())
                .sendRemittanceMessage(message, new APIController.SendMessageListener() {
                    @Override
                    public void onSendMessageEvent(String messageId) {

                    }

                    @Override
                    public void onSendMessageError(String error) {
                        // On failure the text goes back into the field only while the fragment is
                        // attached, the user has not typed anything new, and the body is not an
                        // encoded location message.
                        if (isAdded() && mMessageText.getText().length() == 0
                                && !messageBody.startsWith("[LOCATION]")) {
                            mMessageText.setText(messageBody);
                        }
                    }
                });
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        // Stacking from the end keeps a short chat anchored to the bottom of the list.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        mMessages = new ArrayList<>();
        mItems = new ArrayList<>();

        // Both location callbacks open the same geo URI in the Google Maps app package, labelled
        // with the user's name or "U" when no user is given.
        mAdapter = new ChatAdapter(getActivity(), mItems, new ChatAdapter.OnLocationMessageCallback() {
            @Override
            public void onLocationMessageReceivedClicked(Message message, User user) {
                if (message != null) {
                    String lat = Util.getLatLocationMessage(message);
                    String lng = Util.getLngOfLocationMessage(message);
                    // For lat "1.5", lng "2.5" and user name "N" this builds
                    // "geo:1.5,2.5?q=1.5,2.5(N)".
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng +
                            "?q=" + lat + "," + lng + "("
                            + (user != null ? user.getName() : "U") + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            }

            @Override
            public void onLocationMessageSentClicked(Message message, User user) {
                if (message != null) {
                    String lat = Util.getLatLocationMessage(message);
                    String lng = Util.getLngOfLocationMessage(message);
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng +
                            "?q=" + lat + "," + lng + "("
                            + (user != null ? user.getName() : "U") + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Resolves the chat id from the intent; for a RequestId the id comes from the request, which
     * must already be in getRequestHash. Skipped while the fragment is detached.
     */
    private void fillItems() {
        mMessages = new ArrayList<>();
        if (isAdded()) {
            if (getActivity().getIntent().hasExtra("RequestId")) {
                String requestId = getActivity().getIntent().getExtras().getString("RequestId");
                Request request = ApplicationDataController.getInstance().getRequestHash().get(requestId);
                fillItemsChat(request.getChatId());
            } else if (getActivity().getIntent().hasExtra("ChatId")){
                fillItemsChat(getActivity().getIntent().getExtras().getString("ChatId"));
            }
        }
    }

    /**
     * Starts a load with restart set when the chat is cached, then replaces mMessages with the
     * controller's held messages for the id and redraws all rows.
     */
    void fillItemsChat(String chatId){
        mChat = ApplicationDataController.getInstance().getChatRemittancesHash().get(chatId);
        if(mChat != null) {
            loadChatMessages(true);
        }
        mMessages = new ArrayList<>();
        mMessages.addAll(ApplicationDataController.getInstance().getChatMessages(chatId));
        refillItems();
    }

    /**
     * Receives the controller's events for this chat; only additions and page loads change the
     * screen.
     */
    ApplicationDataController.onMessagedDataListener messagedDataListener = new ApplicationDataController.onMessagedDataListener(){

        @Override
        public void onMessageLoadedEvent(ArrayList<Message> messages) {
        }

        @Override
        public void onMessageLoadError(String error) {

        }

        @Override
        public void onMessageAdded(Message message) {
            // Grows the next page request so later loads still cover the live messages already
            // received.
            lastMessagesCount++;
            if (null == mMessages)
                mMessages = new ArrayList<>();
            mMessages.add(message);
            addNewMessage(message);
        }

        @Override
        public void onMessageDeleted(String messageId) {

        }

        @Override
        public void onAllPageLoaded(List<Message> messageList, boolean restart) {

            if (null == mMessages)
                mMessages = new ArrayList<>();
            // Keep only messages not already shown
            List<Message> newToAdd = new ArrayList<>();
            // Each incoming message is searched for in mMessages by id, ignoring case, and kept
            // only if absent.
            for (Message message : messageList) {
                boolean exists = false;
                for (int i = 0; i < mMessages.size(); i++) {
                    Message currentMessage = mMessages.get(i);
                    if (message.getId().equalsIgnoreCase(currentMessage.getId())){
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                    newToAdd.add(message);
            }

            // A page with nothing new ends the search and only stops the refresh spinner.
            if (newToAdd.isEmpty()) {
                continueSearch = false;
                onItemsLoadComplete();
            } else {
                // Fewer than 50 new messages is taken as the start of the history being reached.
                if (newToAdd.size() < 50)
                    continueSearch = false;

                // New messages go to the front, since pull to refresh loads older ones.
                mMessages.addAll(0, newToAdd);
                // With restart every row is rebuilt; otherwise only the inserted range is notified
                // and the list scrolls to the last inserted row, e.g. 20 new rows scroll to index
                // 19.
                if (restart) {
                    refillItems();
                } else {
                    mItems.addAll(0, newToAdd);
                    mAdapter.notifyItemRangeInserted(0, newToAdd.size());
                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    mRecyclerView.scrollToPosition(newToAdd.size() - 1);
                }
                onItemsLoadComplete();
            }
        }
    };

    /**
     * Adds one live message as the last row and scrolls to it; the adapter is attached first if
     * the view has none.
     */
    private void addNewMessage(Message message) {
        mItems.add(message);
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.notifyItemInserted(mItems.size() - 1);
        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
    }

    /**
     * Rebuilds mItems from mMessages and redraws every row.
     */
    private void refillItems() {
        String chatId;
        if (getActivity() != null){
            // The loaded chat's id, also when the screen was opened by RequestId.
            chatId = mChat != null ? mChat.getId() : getActivity().getIntent().getExtras().getString("ChatId");
            // Asks ZenmelorNotifier to delete its messages for this chat now that the chat is on
            // screen.
            ZenmelorNotifier.getInstance().deleteChatMessages(chatId);

        }
        setMessageItems();
        mAdapter.setItems(mItems);
        mAdapter.notifyDataSetChanged();
        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(mAdapter);
        // Jumps to the bottom only while at most 50 messages are loaded, so a refill after paging
        // older history leaves the scroll position alone.
        if (mMessages.size() <= 50)
            mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
    }

    private void setMessageItems() {
        mItems = new ArrayList<>();
        mItems.addAll(mMessages);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen starts again from a 50 message page.
        lastMessagesCount = 50;
        fillItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mChat may still be null here if no chat was resolved.
        ApplicationDataController.getInstance().removeChatMessagesData(mChat, messagedDataListener);
    }

    void refreshItems() {
        // Asks for 50 more messages than before without restarting, so onAllPageLoaded prepends
        // only those not yet shown.
        lastMessagesCount += 50;
        loadChatMessages(false);
    }

    private void loadChatMessages(boolean restart) {
        ApplicationDataController.getInstance().loadChatMessagesData(mChat, messagedDataListener, lastMessagesCount, restart, true);
    }

    void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

}
