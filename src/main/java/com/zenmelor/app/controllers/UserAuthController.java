/*
 * Reads and writes auth records in a Firebase Realtime Database under the "auths" node, where each
 * record is keyed by its UID and holds a userId and a provider. Every operation is asynchronous,
 * so results reach callers only through the listener interfaces and never as return values. create
 * writes one record and then reads it back by key through getUserAuth, while getUserAuths and
 * deleteUserAuths both query on the userId child. Each read path turns snapshot fields into a
 * UserAuthDTO and then into a UserAuth through getUserAuthFromDTO, and all paths start from one
 * shared static root reference.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.UserAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserAuthController {

    public static final String EXISTING = "Already existing auth";
    /**
     * Sent to the error callbacks when a read or query finds no children, so callers can tell
     * "nothing found" apart from a database error message.
     */
    public static final String NO_EXIST = "No existing auth";
    /**
     * Taken once at class load; every path below is built from this root.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    public static void create(UserAuth auth, final onGetUserAuthListener listener) {
        DatabaseReference newRef = ref.child("auths");

        Map<String, Object> userData = new HashMap<>();
        userData.put("userId", auth.getUserId());
        userData.put("provider", auth.getProvider());

        Map<String, Object> childUpdates = new HashMap<>();
        // A multi-path update sets the whole value at "/auths/<uid>", so any other fields already
        // stored under that key are replaced by just userId and provider.
        childUpdates.put("/auths/" + auth.getUID(), userData);
        ref.updateChildren(childUpdates);
        // The read is started without waiting for the write to complete, and its outcome goes to
        // the same listener the caller passed in.
        getUserAuth(auth.getUID(), listener);
    }

    public static void getUserAuth(final String userAuthId, final onGetUserAuthListener listener) {
        final DatabaseReference UserAuthRef = ref.child("auths").child(userAuthId);
        // The reference points at a single record, so the snapshot is the record itself and its
        // key is the UID.
        Query queryRef = UserAuthRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing UID gives a snapshot with no children; for example, an absent "abc"
                // ends in onGetUserAuthError("No existing auth") rather than a null UserAuth.
                if (dataSnapshot.getChildrenCount() > 0) {
                    String key = dataSnapshot.getKey();
                    UserAuth UserAuth = getUserAuthFromDTO(new UserAuthDTO(
                            key,
                            dataSnapshot.child("userId").getValue(String.class),
                            dataSnapshot.child("provider").getValue(String.class)
                    ));
                    listener.onGetUserAuthEvent(UserAuth);
                }  else listener.onGetUserAuthError(NO_EXIST);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only the database's message text is passed on, not the error object.
                listener.onGetUserAuthError(databaseError.getMessage());
            }
        });

    }

    public static void getUserAuths(String userId, final onGetUserAuthListListener listener){
        // Matches only records whose userId child equals the argument exactly, so records without
        // a userId child are never returned.
        Query queryRef = ref.child("auths").orderByChild("userId").equalTo(userId);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<UserAuth> userAuths = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();

                    // The loop is bounded by the child count of the same snapshot the iterator
                    // walks, so next() is called exactly once per child.
                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot dataUserAuth = index.next();
                        UserAuth auth = getUserAuthFromDTO(new UserAuthDTO(
                                dataUserAuth.getKey(),
                                dataUserAuth.child("userId").getValue(String.class),
                                dataUserAuth.child("provider").getValue(String.class)
                        ));
                        userAuths.add(auth);
                    }
                    // Every match shares the same userId, so the list comes back ordered by record
                    // key.
                    listener.onGetUserAuthListEvent(userAuths);
                }
                else listener.onGetUserAuthListError(NO_EXIST);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetUserAuthListError(databaseError.getMessage());
            }
        });
    }

    public static void deleteUserAuths(String userId, final onDeleteUserAuthListListener listener) {
        Query queryRef = ref.child("auths").orderByChild("userId").equalTo(userId);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<UserAuth> userAuths = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();
                    // Both iterators walk the same children in the same order, so dataUserAuth and
                    // authSnapshot are the same record on each pass. Each record is removed on
                    // its own, with no single multi-path write.
                    for (DataSnapshot authSnapshot: dataSnapshot.getChildren()) {
                        DataSnapshot dataUserAuth = index.next();
                        UserAuth auth = getUserAuthFromDTO(new UserAuthDTO(
                                dataUserAuth.getKey(),
                                dataUserAuth.child("userId").getValue(String.class),
                                dataUserAuth.child("provider").getValue(String.class)
                        ));
                        userAuths.add(auth);
                        // Each removal is started without waiting for it to finish, so success is
                        // reported before the server has confirmed any delete.
                        authSnapshot.getRef().removeValue();
                    }
                    // true means at least one record matched and its removal was started. false
                    // means none matched, and it is sent through the event callback, not the error
                    // one.
                    listener.onDeleteUserAuthListEvent(true);
                }
                else listener.onDeleteUserAuthListEvent(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onDeleteUserAuthListError(databaseError.getMessage());
            }
        });
    }


    /**
     * Children missing in the database arrive here as null and are copied through unchanged.
     */
    private static UserAuth getUserAuthFromDTO(UserAuthDTO dto) {
        UserAuth userAuth = new UserAuth();
        userAuth.setUID(dto.uid);
        userAuth.setUserId(dto.userId);
        userAuth.setProvider(dto.provider);
        return userAuth;
    }

    /**
     * Each request ends in exactly one of these calls: the event with a record, or the error with
     * NO_EXIST or a database message.
     */
    public interface onGetUserAuthListener {
        void onGetUserAuthError(String e);
        void onGetUserAuthEvent(UserAuth userAuth);
    }

    public interface onGetUserAuthListListener {
        void onGetUserAuthListError(String e);
        void onGetUserAuthListEvent(ArrayList<UserAuth> usersAuth);
    }

    public interface onDeleteUserAuthListListener {
        void onDeleteUserAuthListError(String e);
        void onDeleteUserAuthListEvent(boolean success);
    }

    /**
     * The fields are private but still readable by getUserAuthFromDTO, because a nested class
     * shares private access with its enclosing class.
     */
    public static class UserAuthDTO {
        private String uid;
        private String userId;
        private String provider;

        public UserAuthDTO(String uid, String userId, String provider) {
            this.uid = uid;
            this.userId = userId;
            this.provider = provider;
        }
    }
}
