package com.zenmelor.app.controllers;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads chat messages. The server stores them under "messages/{chatId}" and, for remittance
 * chats, under "messagesRemittance/{chatId}", each child keyed by a push key (so key order is
 * creation order) with the fields userId, message, createdAt (ms) and requestId. The app only
 * reads them; sending goes through APIController.
 */
public class MessageController {

    private final static DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * The live listener of each chat, keyed by node and chat id. A newer load replaces it, so
     * repeated loads of one chat never deliver a new message twice.
     */
    private static final Map<String, LiveMessagesListener> liveListeners = new HashMap<>();

    /**
     * Streams the messages that belong to one request: those of its chat whose requestId is the
     * request's id. Every message, existing or new, comes through onItemAdded.
     */
    public static void getRequestMessages(final Request request, final onGetMessageEventListener listener) {
        if (request.getChatId() == null || request.getChatId().isEmpty()) {
            listener.onItemError("No existing Chat");
            return;
        }
        String node = request.getTransactionFrom() instanceof Remittance ? "messagesRemittance" : "messages";
        ref.child(node).child(request.getChatId()).orderByChild("requestId").equalTo(request.getId())
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        final Message message = getMessageFromSnapshot(dataSnapshot, null);
                        message.setRequest(request);
                        resolveUser(dataSnapshot.child("userId").getValue(String.class),
                                new User[]{request.getUserFrom(), request.getUserTo()},
                                new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User user) {
                                        message.setUser(user);
                                        listener.onItemAdded(message);
                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        listener.onItemError("No existing User");
                                    }
                                });
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        listener.onItemDeleted(dataSnapshot.getKey());
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onItemError(databaseError.getMessage());
                    }
                });
    }

    /**
     * Reads the last lastMessagesCount messages of the chat once and hands them, oldest first, to
     * onAllPageLoaded (an empty chat gives an empty list). Messages written after that page then
     * come one by one through onItemAdded. A larger count on a later call reaches older messages.
     */
    public static void getChatMessages(final Chat chat, final onGetMessageEventListener listener,
                                       int lastMessagesCount, boolean isRemittance) {
        final String node = isRemittance ? "messagesRemittance" : "messages";
        final DatabaseReference chatRef = ref.child(node).child(chat.getId());

        chatRef.orderByKey().limitToLast(lastMessagesCount).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<DataSnapshot> children = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    children.add(child);
                }
                final String lastKey = children.isEmpty() ? null : children.get(children.size() - 1).getKey();
                final Message[] page = new Message[children.size()];
                final int[] pending = {children.size()};

                if (children.isEmpty()) {
                    deliverPage(page, node, chatRef, chat, lastKey, listener);
                }
                for (int i = 0; i < children.size(); i++) {
                    final int index = i;
                    final Message message = getMessageFromSnapshot(children.get(i), chat);
                    resolveUser(children.get(i).child("userId").getValue(String.class),
                            new User[]{chat.getUserOne(), chat.getUserTwo()},
                            new UserController.onGetUserListener() {
                                @Override
                                public void onGetUserEvent(User user) {
                                    message.setUser(user);
                                    page[index] = message;
                                    if (--pending[0] == 0)
                                        deliverPage(page, node, chatRef, chat, lastKey, listener);
                                }

                                // A message whose author can't be found is left out of the page.
                                @Override
                                public void onGetUserError(String error) {
                                    if (--pending[0] == 0)
                                        deliverPage(page, node, chatRef, chat, lastKey, listener);
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onItemError(databaseError.getMessage());
            }
        });
    }

    /**
     * Hands the page over, then starts the chat's live listener after its last key and stops the
     * one an earlier load had started.
     */
    private static void deliverPage(Message[] page, String node, DatabaseReference chatRef, Chat chat,
                                    String lastKey, onGetMessageEventListener listener) {
        List<Message> messages = new ArrayList<>();
        for (Message message : page) {
            if (message != null) messages.add(message);
        }
        listener.onAllPageLoaded(messages);

        LiveMessagesListener live = new LiveMessagesListener(chat, lastKey, listener);
        LiveMessagesListener previous = liveListeners.put(node + "/" + chat.getId(), live);
        if (previous != null) {
            previous.active = false;
            chatRef.removeEventListener(previous);
        }
        chatRef.addChildEventListener(live);
    }

    /**
     * Delivers only the children whose key comes after the last one already handed over, so the
     * children that exist when it is attached are skipped.
     */
    private static class LiveMessagesListener implements ChildEventListener {
        private final Chat chat;
        private final onGetMessageEventListener listener;
        private String lastKey;
        private boolean active = true;

        LiveMessagesListener(Chat chat, String lastKey, onGetMessageEventListener listener) {
            this.chat = chat;
            this.lastKey = lastKey;
            this.listener = listener;
        }

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            if (!active || (lastKey != null && dataSnapshot.getKey().compareTo(lastKey) <= 0)) return;
            lastKey = dataSnapshot.getKey();

            final Message message = getMessageFromSnapshot(dataSnapshot, chat);
            resolveUser(dataSnapshot.child("userId").getValue(String.class),
                    new User[]{chat.getUserOne(), chat.getUserTwo()},
                    new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(User user) {
                            message.setUser(user);
                            if (active) listener.onItemAdded(message);
                        }

                        @Override
                        public void onGetUserError(String error) {
                            if (active) listener.onItemError("No existing User");
                        }
                    });
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (active) listener.onItemDeleted(dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (active) listener.onItemError(databaseError.getMessage());
        }
    }

    /**
     * The author is one of the given users (the chat's or the request's two sides) or the local
     * user; anyone else is read from the database.
     */
    private static void resolveUser(String userId, User[] users, UserController.onGetUserListener listener) {
        if (userId == null) {
            listener.onGetUserError("No existing User");
            return;
        }
        User localUser = ApplicationDataController.getInstance().getLocalUser();
        for (User user : new User[]{users[0], users[1], localUser}) {
            if (user != null && userId.equals(user.getId())) {
                listener.onGetUserEvent(user);
                return;
            }
        }
        UserController.getUser(userId, listener);
    }

    /**
     * Builds a Message without its user. The request comes from the cached requests by the stored
     * requestId and stays null when it is not cached.
     */
    private static Message getMessageFromSnapshot(DataSnapshot data, Chat chat) {
        Message message = new Message();
        message.setId(data.getKey());
        message.setChat(chat);
        message.setMessage(data.child("message").getValue(String.class));
        Object createdAt = data.child("createdAt").getValue();
        if (createdAt instanceof Number) {
            message.setCreatedAt(new Date(((Number) createdAt).longValue()));
        }
        String requestId = data.child("requestId").getValue(String.class);
        if (requestId != null) {
            message.setRequest(ApplicationDataController.getInstance().getRequestHash().get(requestId));
        }
        return message;
    }

    /**
     * Callbacks of the message streams. onItemChanged is never called for messages, which do not
     * change once written.
     */
    public interface onGetMessageEventListener {
        void onItemAdded(Message message);

        void onItemDeleted(String messageId);

        void onItemChanged(Request message);

        void onItemError(String error);

        void onAllPageLoaded(List<Message> messageList);
    }
}
