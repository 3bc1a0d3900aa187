/*
 * Reads and writes chat records in the Realtime Database under the "chats" and "chatsRemittance"
 * nodes. Each stored record becomes a Chat by fetching both participant Users through
 * UserController and a Status from ApplicationDataController's id map. Single reads use one-shot
 * value listeners that answer through onGetChatListener. A user's chat list attaches lasting child
 * listeners, one per participant slot, that report through onGetChatEventListener. Every read
 * builds its Chat the same way: the snapshot, users and status go into a ChatDTO, and
 * getChatFromDTO copies them out, so results only ever arrive on listener callbacks.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatController {
    /**
     * Root reference shared by every method here; each path below, such as "chats" or
     * "/chats/<id>", is resolved from it.
     */
    private final static DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Writes a new chat record under a fresh push key, then reads it back through getChat so the
     * caller gets a Chat with resolved Users and Status. The stored "id" field comes from
     * chat.getId(), while the record's key comes from push(). The Chat handed to the listener
     * takes its id from that key, because ChatDTO reads the snapshot key. Needs non-null userOne,
     * userTwo and status on the chat, since each is dereferenced.
     */
    public static void create(final Chat chat, final onGetChatListener listener) {
        DatabaseReference chatRef = ref.child("chats");
        Map<String, Object> chatData = new HashMap<>();
        Date date = new Date();
        chatData.put("id", chat.getId());
        // Both timestamps take the same millisecond value from this one Date, so a fresh chat
        // always has createdAt equal to updatedAt.
        chatData.put("createdAt", date.getTime());
        chatData.put("updatedAt", date.getTime());
        chatData.put("userOne", chat.getUserOne().getId());
        chatData.put("userTwo", chat.getUserTwo().getId());
        // Only the status id is stored; reads map it back to a Status through getStatusIdHash.
        chatData.put("status", chat.getStatus().getId());
        // push() makes a unique child key on the client, so getKey() is known before the write
        // completes.
        DatabaseReference newChat = chatRef.push();
        newChat.setValue(chatData);
        getChat(newChat.getKey(), listener);
    }

    /**
     * Loads one chat from "chats" once, then resolves userTwo before userOne with nested
     * UserController.getUser calls. The listener fires only after both lookups succeed. An absent
     * or empty record gives onGetChatEvent(null) rather than an error, so callers must check for
     * null. A failed user lookup gives onGetChatError with a fixed text, and UserController's own
     * message is dropped.
     */
    public static void getChat(String id, final onGetChatListener listener) {
        DatabaseReference transactionRef = ref.child("chats").child(id);
        // The query sits on the chat node itself, so the snapshot's children are that chat's
        // fields, not a list of chats.
        Query queryRef = transactionRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshotChat) {
                // getChildrenCount is 0 when the key does not exist, which is how a missing chat
                // is told apart from a found one.
                if (dataSnapshotChat.getChildrenCount() > 0) {
                    // The status is looked up in getStatusIdHash by the stored status id. A
                    // value with no entry there gives a null status on the Chat.
                    UserController.getUser(dataSnapshotChat.child("userTwo").getValue(String.class), new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(final  User userTwo) {
                            //User found right here
                            UserController.getUser(dataSnapshotChat.child("userOne").getValue(String.class), new UserController.onGetUserListener() {
                                @Override
                                public void onGetUserEvent(final  User userOne) {
                                    //User found right here
                                    Status status = ApplicationDataController.getInstance().getStatusIdHash().get(dataSnapshotChat.child("status").getValue(String.class));
                                    // ChatDTO's constructor takes userTwo before userOne, and the
                                    // arguments follow that order.
                                    Chat chat = ChatController.getChatFromDTO(new ChatDTO(dataSnapshotChat, userTwo, userOne, status));
                                    listener.onGetChatEvent(chat);
                                }
                                // The error texts call userOne "UserFrom" and userTwo "UserTo".
                                @Override
                                public void onGetUserError(String error) {
                                    //User not found
                                    listener.onGetChatError("No existing UserFrom");
                                }
                            });

                        }
                        @Override
                        public void onGetUserError(String error) {
                            //User not found
                            listener.onGetChatError("No existing UserTo");
                        }


                    });

                } else {
                    listener.onGetChatEvent(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Runs when the server refuses or cancels the read; the DatabaseError detail is
                // not passed on.
                listener.onGetChatError("No existing Chat");
            }
        });
    }
    /**
     * Same resolution steps, null-on-empty rule and error texts as getChat, but reads from the
     * "chatsRemittance" node.
     */
    public static void getChatRemittance(String id, final onGetChatListener listener) {
        DatabaseReference transactionRef = ref.child("chatsRemittance").child(id);
        Query queryRef = transactionRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshotChat) {
                if (dataSnapshotChat.getChildrenCount() > 0) {
                    UserController.getUser(dataSnapshotChat.child("userTwo").getValue(String.class), new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(final  User userTwo) {
                            //User found right here
                            UserController.getUser(dataSnapshotChat.child("userOne").getValue(String.class), new UserController.onGetUserListener() {
                                @Override
                                public void onGetUserEvent(final  User userOne) {
                                    //User found right here
                                    Status status = ApplicationDataController.getInstance().getStatusIdHash().get(dataSnapshotChat.child("status").getValue(String.class));
                                    Chat chat = ChatController.getChatFromDTO(new ChatDTO(dataSnapshotChat, userTwo, userOne, status));
                                    listener.onGetChatEvent(chat);
                                }
                                @Override
                                public void onGetUserError(String error) {
                                    //User not found
                                    listener.onGetChatError("No existing UserFrom");
                                }
                            });

                        }
                        @Override
                        public void onGetUserError(String error) {
                            //User not found
                            listener.onGetChatError("No existing UserTo");
                        }


                    });

                } else {
                    listener.onGetChatEvent(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetChatError("No existing Chat");
            }
        });
    }

    /**
     * Overwrites the chat node at chats/<id> with the fields built here, then reads it back
     * through getChat. createdAt is kept from the chat and updatedAt is stamped with the current
     * time. Because updateChildren receives the whole node as the value for one path, any stored
     * field not listed in chatData is removed from that node. The chat must carry non-null
     * createdAt, userOne, userTwo and status.
     */
    public static void update(Chat chat, final onGetChatListener listener) {
        ref.child("chats");
        Map<String, Object> chatData = new HashMap<>();
        Date date = new Date();
        chatData.put("id", chat.getId());
        chatData.put("createdAt", chat.getCreatedAt().getTime());
        chatData.put("lastMessage", chat.getLastMessage());
        chatData.put("updatedAt", date.getTime());
        chatData.put("userOne", chat.getUserOne().getId());
        chatData.put("userTwo", chat.getUserTwo().getId());
        chatData.put("status", chat.getStatus().getId());
        Map<String, Object> childUpdates = new HashMap<>();
        // The path is relative to the root reference; for example, a chat id of "abc" writes
        // /chats/abc.
        childUpdates.put("/chats/"+chat.getId(), chatData);
        ref.updateChildren(childUpdates);
        getChat(chat.getId(), listener);
    }


    /**
     * Same write as the listener overload, but with no read-back and no callback, so the caller
     * learns nothing of the outcome.
     */
    public static void update(Chat chat) {
        ref.child("chats");
        Map<String, Object> chatData = new HashMap<>();
        Date date = new Date();
        chatData.put("id", chat.getId());
        chatData.put("lastMessage", chat.getLastMessage());
        chatData.put("createdAt", chat.getCreatedAt().getTime());
        chatData.put("updatedAt", date.getTime());
        chatData.put("userOne", chat.getUserOne().getId());
        chatData.put("userTwo", chat.getUserTwo().getId());
        chatData.put("status", chat.getStatus().getId());
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/chats/"+chat.getId(), chatData);
        ref.updateChildren(childUpdates);
    }

    /**
     * Soft delete: it rewrites the chat node with the "CA" status instead of removing it, so the
     * user child listeners see a change, not a removal. They treat that status as deleted and
     * report onItemDeleted.
     */
    public static void delete(final Chat chat) {
        Map<String, Object> chatData = new HashMap<>();
        chatData.put("id", chat.getId());
        chatData.put("lastMessage", chat.getLastMessage());
        chatData.put("createdAt", chat.getCreatedAt().getTime());
        chatData.put("userOne", chat.getUserOne().getId());
        chatData.put("userTwo", chat.getUserTwo().getId());
        // getStatusHash is looked up by code here, while reads use getStatusIdHash keyed by the
        // stored id. The "CA" entry must exist, or getId() throws.
        chatData.put("status", ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        chatData.put("updatedAt", new Date().getTime());
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/chats/" + chat.getId(), chatData);
        ref.updateChildren(childUpdates);
    }

    /**
     * Resolves both users and the status for a snapshot already in hand; this is the shared step
     * behind the four child-listener methods. It mirrors the inner part of getChat, with the same
     * user order and error texts, but reports through onFillChatDataListener.
     */
    private static void fillChatData(final DataSnapshot data, final onFillChatDataListener listener) {
        UserController.getUser(data.child("userTwo").getValue(String.class), new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User userTwo) {
                //User found right here
                UserController.getUser(data.child("userOne").getValue(String.class), new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(final User userOne) {
                        // Like getChat, this looks the status up in getStatusIdHash.
                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                        Chat chat = ChatController.getChatFromDTO(new ChatDTO(data, userTwo, userOne, status));
                        listener.onFillChatDataEvent(chat);
                    }

                    @Override
                    public void onGetUserError(String error) {
                        //User not found
                        listener.onFillChatDataError("No existing UserFrom");
                    }
                });
            }

            @Override
            public void onGetUserError(String error) {
                //User not found
                listener.onFillChatDataError("No existing UserTo");
            }
        });
    }

    /**
     * Attaches two lasting child listeners on "chats", one matching the user as userOne and one as
     * userTwo, both reporting to the same listener. The user's chats therefore arrive as the union
     * of two streams. A chat whose userOne and userTwo are both this user matches both queries and
     * is reported twice.
     */
    public static void getUserChats(User user, onGetChatEventListener listener) {
        ref.child("chats");
        getUserOneChats(user, listener);
        getUserTwoChats(user, listener);
    }
    /**
     * Same as getUserChats, but on the "chatsRemittance" node.
     */
    public static void getUserChatsRemittances(User user, onGetChatEventListener listener) {
        ref.child("chatsRemittance");
        getUserOneChatsRemittances(user, listener);
        getUserTwoChatsRemittances(user, listener);
    }

    /**
     * Listens on "chats" for records whose userOne equals the user's id. onChildAdded fires once
     * for each match already stored when the listener attaches, then for each new one. Records
     * with the "CA" status are skipped; the rest are resolved through fillChatData and passed to
     * onItemAdded.
     */
    private static void getUserOneChats(User user, final onGetChatEventListener listener) {
        DatabaseReference transactionRef = ref.child("chats");
        Query queryRef = transactionRef.orderByChild("userOne").equalTo(user.getId());
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // Each matched record must hold a status: a missing one makes getValue return
                    // null, and equals then throws.
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // A change to the "CA" status counts as a deletion only for chats already in
                    // getChatHash, so a cancelled chat not seen before gives no event. Any other
                    // change is resolved again and sent to onItemAdded, not onItemChanged, so the
                    // receiver must accept repeat adds of the same id.
                    if (dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        if (ApplicationDataController.getInstance().getChatHash().containsKey(dataSnapshot.getKey()))
                            listener.onItemDeleted(dataSnapshot.getKey());
                    } else {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            // Hard removals give no event; deletion is signalled only by the status change that
            // delete writes.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Fires if the server refuses the query, for example on a permission denial, after
                // which this listener gets no more events.
                listener.onItemError("No existing Chat");
            }
        });
    }
    /**
     * Same handling as getUserOneChats, on the "chatsRemittance" node.
     */
    private static void getUserOneChatsRemittances(User user, final onGetChatEventListener listener) {
        DatabaseReference transactionRef = ref.child("chatsRemittance");
        Query queryRef = transactionRef.orderByChild("userOne").equalTo(user.getId());
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        if (ApplicationDataController.getInstance().getChatHash().containsKey(dataSnapshot.getKey()))
                            listener.onItemDeleted(dataSnapshot.getKey());
                    } else {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onItemError("No existing Chat");
            }
        });
    }
    /**
     * Same handling as getUserOneChats, matching the userTwo field instead.
     */
    private static void getUserTwoChats(User user, final onGetChatEventListener listener) {
        DatabaseReference transactionRef = ref.child("chats");
        Query queryRef = transactionRef.orderByChild("userTwo").equalTo(user.getId());
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        if (ApplicationDataController.getInstance().getChatHash().containsKey(dataSnapshot.getKey()))
                            listener.onItemDeleted(dataSnapshot.getKey());
                    } else {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onItemError("No existing Chat");
            }
        });
    }
    /**
     * Same handling as getUserOneChats on "chatsRemittance", matching userTwo.
     */
    private static void getUserTwoChatsRemittances(User user, final onGetChatEventListener listener) {
        DatabaseReference transactionRef = ref.child("chatsRemittance");
        Query queryRef = transactionRef.orderByChild("userTwo").equalTo(user.getId());
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("CA").getId())) {
                        if (ApplicationDataController.getInstance().getChatHash().containsKey(dataSnapshot.getKey()))
                            listener.onItemDeleted(dataSnapshot.getKey());
                    } else {
                        fillChatData(dataSnapshot, new onFillChatDataListener() {
                            @Override
                            public void onFillChatDataEvent(Chat chat) {
                                listener.onItemAdded(chat);
                            }

                            @Override
                            public void onFillChatDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onItemError("No existing Chat");
            }
        });
    }

    /**
     * Copies a ChatDTO into a new Chat. A createdAt or updatedAt of 0 counts as unset and leaves
     * the Chat's date alone rather than setting it to the 1970 epoch.
     */
    private static Chat getChatFromDTO(ChatDTO chatDTO) {
        Chat chat = new Chat();
        chat.setId(chatDTO.id);
        chat.setUserOne(chatDTO.userOne);
        chat.setUserTwo(chatDTO.userTwo);
        if (chatDTO.createdAt != 0) {
            chat.setCreatedAt(new Date(chatDTO.createdAt));
        }
        if (chatDTO.updatedAt != 0) {
            chat.setUpdatedAt(new Date(chatDTO.updatedAt));
        }
        chat.setLastMessage(chatDTO.lastMessage);
        chat.setStatus(chatDTO.status);
        return chat;
    }

    /**
     * Holds one chat's fields read from a snapshot together with the already resolved Users and
     * Status, as the input to getChatFromDTO.
     */
    public static class ChatDTO {
        private ArrayList<String> requests;
        private String id;
        private User userTwo;
        private User userOne;
        private String lastMessage;
        private Status status;
        private long createdAt, updatedAt;


        public ChatDTO(DataSnapshot chat, User userTwo, User userOne, Status status) {
            // The id comes from the snapshot key, not from the stored "id" field.
            this.id = chat.getKey();
            this.userTwo = userTwo;
            this.userOne = userOne;
            // lastMessage stays null when the record has none.
            if (chat.child("lastMessage").getValue(Object.class) != null) {
                this.lastMessage = chat.child("lastMessage").getValue(String.class);
            }

            this.status = status;

            // Timestamps may be stored as numbers or as numeric strings. A string such as "1500"
            // is parsed to 1500 by Long.parseLong, which throws on non-numeric text.
            if (chat.child("createdAt").getValue() instanceof String)
                this.createdAt = Long.parseLong(chat.child("createdAt").getValue(String.class));
            else
                this.createdAt = chat.child("createdAt").getValue(long.class);

            if (chat.child("updatedAt").getValue() instanceof String)
                this.updatedAt = Long.parseLong(chat.child("updatedAt").getValue(String.class));
            else
                this.updatedAt = chat.child("updatedAt").getValue(long.class);

        }

        public void setId(String id) {
            this.id = id;
        }
    }


    /**
     * Callbacks for the lasting user chat listeners; this class only calls onItemAdded,
     * onItemDeleted and onItemError.
     */
    public interface onGetChatEventListener {
        void onItemAdded(Chat chat);

        void onItemChanged(Chat chat);

        void onItemDeleted(String chatId);

        void onItemError(String error);
    }
   /**
    * Callback of fillChatData, carrying either the built Chat or a fixed error text.
    */
   private interface onFillChatDataListener {
        void onFillChatDataEvent(Chat chat);

        void onFillChatDataError(String error);
    }

    /**
     * Callbacks for the one-shot reads and the create and update read-backs; a null chat in
     * onGetChatEvent means no record was found.
     */
    public interface onGetChatListener {
        void onGetChatEvent(Chat chat);

        void onGetChatError(String error);
    }
}
