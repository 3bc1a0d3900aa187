/*
 * Loads entries from the "ratings" node of the Firebase Realtime Database and turns each one into
 * a Rating with both users and its request filled in. For the current user, getRatings attaches
 * two live child listeners, one for entries where the user is userFrom and one for entries where
 * the user is userTo. Each entry is sorted into a completed list or a to-qualify list according to
 * which of dateUserFrom and dateUserTo are set, and ApplicationDataController's hashes are used to
 * skip or replace entries already held. getRatingsOtherUser runs the same two queries once and
 * merges only the completed entries into one list. Every path ends in fillRequestData, which
 * chains three asynchronous lookups before building the Rating through RatingDTO.
 */
package com.zenmelor.app.controllers;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Controlador para la entidad Rating
 */
public class RatingsController {
    /**
     * Database root; every query in this class starts from its "ratings" child.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Each public getRatingsOtherUser call sets this to false at the start and to true once the
     * userFrom half has reported, whether with data or an error; being static, it is shared by
     * every call in progress.
     */
    public static boolean LISTFROMDONE = false;
    /**
     * Counterpart of LISTFROMDONE for the userTo half.
     */
    public static boolean LISTTODONE = false;

    // Interface para el evento de obtener un Rating
    public interface onGetRatingEventListener {
        void onItemAdded(Rating rating);

        void onItemChanged(Rating rating);

        void onItemDeleted(String id);

        void onItemError(String s);
    }

    // Interface para el evento de obtener un Rating por calificar
    public interface onGetRatingToQualifyEventListener {
        void onItemAdded(Rating rating);

        void onItemChanged(Rating rating);

        void onItemDeleted(String id);

        void onItemError(String s);
    }

    // Interface para el evento de completar los datos de un Rating
    public interface onFillRatingDataListener {
        void onFillRatingDataEvent(Rating rating);

        void onFillRatingDataError(String error);
    }

    // Interface para el evento de obtener toda la lista de Ratings
    public interface onGetRatingsUserListListener {
        void onGetRatingsUserListEvent(ArrayList<Rating> ratings);

        void onGetRatingsUserListError(String error);
    }

    /**
     * Método que obtiene los ratings del usuario, calificados y por calificar
     *
     */
    public static void getRatings(final User user, final onGetRatingEventListener listener,
                                  final onGetRatingToQualifyEventListener toQualifyListener) {
        // The two queries run independently and their listeners stay attached, so callbacks from
        // both can interleave in any order and keep arriving as entries are added or change.
        getUserFromRatings(user, listener, toQualifyListener);
        getUserToRatings(user, listener, toQualifyListener);
    }

    /**
     * Método que obtiene los ratings donde el usuario aparece como userFrom
     *
     * @param user: Current user
     * @param listener: Listener that receives the rated ratings
     */
    private static void getUserFromRatings(final User user, final onGetRatingEventListener listener,
                                           final onGetRatingToQualifyEventListener listenerToQualify) {
        // Matches entries whose userFrom equals the user's id; addChildEventListener first calls
        // onChildAdded for every existing match and then reports later additions and changes.
        Query queryRef = ref.child("ratings").orderByChild("userFrom").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot data, String s) {
                // Entries with no fields are ignored.
                if (data.getChildrenCount()>0) {
                    // At least one date is missing, so the entry is not complete; if only
                    // dateUserTo is missing nothing is reported here, and the entry shows up later
                    // through onChildChanged once both dates are filled.
                    if (data.child("dateUserTo").getValue() == null
                            || data.child("dateUserFrom").getValue() == null) {
                        // Only a missing dateUserFrom sends the entry to the to-qualify listener,
                        // and only when its key is not already in the ratings hash.
                        if (data.child("dateUserFrom").getValue() == null && !ApplicationDataController
                                .getInstance()
                                .getRatingsHash().containsKey(data.getKey()) ) {
                            fillRequestData(data, new onFillRatingDataListener() {
                                @Override
                                public void onFillRatingDataEvent(Rating rating) {
                                    listenerToQualify.onItemAdded(rating);
                                }

                                @Override
                                public void onFillRatingDataError(String error) {
                                    listenerToQualify.onItemError(error);
                                }
                            });
                        }
                    } else if (!ApplicationDataController.getInstance()
                            .getRatingsHash().containsKey(data.getKey())) {
                        fillRequestData(data, new onFillRatingDataListener() {
                            @Override
                            public void onFillRatingDataEvent(Rating rating) {
                                listener.onItemAdded(rating);
                            }

                            @Override
                            public void onFillRatingDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(final DataSnapshot data, String s) {
                // A change only matters once both dates are set; partial updates are ignored.
                if (data.getChildrenCount()>0 && data.child("dateUserTo").getValue() != null &&
                        data.child("dateUserFrom").getValue() != null) {
                    // Any earlier copy is first removed from whichever list holds it, so a pending
                    // entry that has just become complete moves from the to-qualify listener to
                    // the completed one.
                    if (ApplicationDataController.getInstance().getRatingsHash().containsKey(data.getKey())) {
                        listener.onItemDeleted(data.getKey());
                    }
                    if (ApplicationDataController.getInstance().getRatingsToQualifyHash().containsKey(data.getKey())) {
                        listenerToQualify.onItemDeleted(data.getKey());
                    }
                    // In this branch the rebuilt Rating always goes to the completed listener,
                    // after a fresh round of user and request lookups.
                    fillRequestData(data, new onFillRatingDataListener() {
                        @Override
                        public void onFillRatingDataEvent(Rating rating) {
                            listener.onItemAdded(rating);
                        }

                        @Override
                        public void onFillRatingDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            // Removals, moves and cancellation are not reported on the userFrom query.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Método que obtiene los ratings donde el usuario aparece como userTo
     *
     * @param user: Current user
     * @param listener: Listener that receives the rated ratings
     */
    private static void getUserToRatings(final User user, final onGetRatingEventListener listener,
                                         final onGetRatingToQualifyEventListener listenerToQualify) {
        // Mirror of getUserFromRatings for entries where the user is userTo; here a missing
        // dateUserTo is what sends an entry to the to-qualify listener.
        Query queryRef = ref.child("ratings").orderByChild("userTo").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot data, String s) {
                if (data.getChildrenCount() > 0) {
                    if (data.child("dateUserTo").getValue() == null
                            || data.child("dateUserFrom").getValue() == null) {
                        if (data.child("dateUserTo").getValue() == null
                                && !ApplicationDataController
                                .getInstance().getRatingsHash()
                                .containsKey(data.getKey())) {
                            fillRequestData(data, new onFillRatingDataListener() {
                                @Override
                                public void onFillRatingDataEvent(Rating rating) {
                                    listenerToQualify.onItemAdded(rating);
                                }

                                @Override
                                public void onFillRatingDataError(String error) {
                                    listenerToQualify.onItemError(error);
                                }
                            });
                        }
                    } else if (!ApplicationDataController
                            .getInstance().getRatingsHash()
                            .containsKey(data.getKey())) {
                        fillRequestData(data, new onFillRatingDataListener() {
                            @Override
                            public void onFillRatingDataEvent(Rating rating) {
                                listener.onItemAdded(rating);
                            }

                            @Override
                            public void onFillRatingDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot data, String s) {
                if (data.getChildrenCount() > 0 && data.child("dateUserTo").getValue() != null &&
                        data.child("dateUserFrom").getValue() != null) {
                    if (ApplicationDataController.getInstance()
                            .getRatingsHash().containsKey(data.getKey())) {
                        listener.onItemDeleted(data.getKey());
                    }
                    if (ApplicationDataController.getInstance()
                            .getRatingsToQualifyHash()
                            .containsKey(data.getKey())) {
                        listenerToQualify.onItemDeleted(data.getKey());
                    }
                    fillRequestData(data, new onFillRatingDataListener() {
                        @Override
                        public void onFillRatingDataEvent(Rating rating) {
                            listener.onItemAdded(rating);
                        }

                        @Override
                        public void onFillRatingDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            // Only this query reports cancellation, and it does so on the completed listener with
            // a fixed message instead of the database error.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onItemError("No existing Request");
            }

        });
    }

    /**
     * Método que obtiene los ratings de un usuario
     *
     * @param user User
     */
    public static void getRatingsOtherUser(User user,
        final onGetRatingsUserListListener listener) {
        // Gathers both halves; the caller receives it from whichever half finishes second.
        final ArrayList<Rating> ratingsfinal = new ArrayList<>();
        // One-element arrays act as flags the anonymous listeners can change, since captured
        // locals must be effectively final.
        final boolean[] fromDone = {false};
        final boolean[] toDone = {false};
        LISTTODONE = false;
        LISTFROMDONE = false;
        getRatingsOtherUser(user, "userFrom", new onGetRatingsUserListListener() {
            @Override
            public void onGetRatingsUserListEvent(ArrayList<Rating> ratings) {
                if (toDone[0]) {
                    ratingsfinal.addAll(ratings);
                    listener.onGetRatingsUserListEvent(ratingsfinal);
                } else {
                    ratingsfinal.addAll(ratings);
                }
                LISTFROMDONE = fromDone[0] = true;
            }

            @Override
            public void onGetRatingsUserListError(String error) {
                // A failing half adds nothing, but if the other half has already finished,
                // whatever has been gathered is delivered so the caller still gets a result; the
                // !fromDone check skips delivery when this half has already reported.
                if (toDone[0] && !fromDone[0]) {
                    listener.onGetRatingsUserListEvent(ratingsfinal);
                }
                LISTFROMDONE = fromDone[0] = true;
            }
        });

        getRatingsOtherUser(user, "userTo", new onGetRatingsUserListListener() {
            @Override
            public void onGetRatingsUserListEvent(ArrayList<Rating> ratings) {
                if (fromDone[0]) {
                    ratingsfinal.addAll(ratings);
                    listener.onGetRatingsUserListEvent(ratingsfinal);
                } else {
                    ratingsfinal.addAll(ratings);
                }
                LISTTODONE = toDone[0] = true;
            }

            @Override
            public void onGetRatingsUserListError(String error) {
                // Same rule mirrored; if both halves fail, the second failure hands the caller an
                // empty list instead of an error.
                if (fromDone[0] && !toDone[0]) {
                    listener.onGetRatingsUserListEvent(ratingsfinal);
                }
                LISTTODONE = toDone[0] = true;
            }
        });
    }

    /**
     * Método que obtiene los ratings calificados de un usuario según un campo
     *
     * @param user User
     * @param campo: Field key in firebase
     */
    private static void getRatingsOtherUser(User user, String campo,
        final onGetRatingsUserListListener listener) {
        // Shared by every fillRequestData callback below; its size is how the method detects that
        // all lookups are done.
        final ArrayList<Rating> ratings = new ArrayList<>();
        final DatabaseReference ratingRef = ref.child("ratings");
        Query queryRef = ratingRef.orderByChild(campo).equalTo(user.getId());
        // Reads the matching entries once, with no lasting listener.
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if (data.getChildrenCount() > 0) {
                    Iterator<DataSnapshot> index = data.getChildren().iterator();
                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();
                    // The child count bounds the iterator walk; only entries with both dates set
                    // are kept, so pending entries never reach this list.
                    for (int i = 0; i < data.getChildrenCount(); i++) {
                        DataSnapshot dataTransation = index.next();
                        if (dataTransation.child("dateUserTo").getValue() != null &&
                                dataTransation.child("dateUserFrom").getValue() != null) {
                            listDataSnapshot.add(dataTransation);
                        }
                    }
                    // Lookups run in parallel and finish in any order, so the list is delivered
                    // when the number of built ratings reaches the number of kept entries.
                    // Example: with 5 matches of which 3 are complete, delivery happens on the
                    // third successful fill, in arrival order. A failed fill sends an error and
                    // the count can then no longer reach the target, so no list event follows.
                    if (!listDataSnapshot.isEmpty()) {
                        for (int j = 0; j < listDataSnapshot.size(); j++) {
                            final DataSnapshot dataRating = listDataSnapshot.get(j);
                            fillRequestData(dataRating, new onFillRatingDataListener() {
                                @Override
                                public void onFillRatingDataEvent(Rating rating) {
                                    ratings.add(rating);
                                    if (ratings.size() == listDataSnapshot.size()) {
                                        listener.onGetRatingsUserListEvent(ratings);
                                    }
                                }

                                @Override
                                public void onFillRatingDataError(String error) {
                                    listener.onGetRatingsUserListError(error);
                                }
                            });
                        }
                    } else {
                        // Matches exist but none is complete, so an empty list is reported as
                        // success.
                        listener.onGetRatingsUserListEvent(ratings);
                    }
                } else {
                    // No match at all is an error, which the merging caller turns into an empty
                    // contribution.
                    listener.onGetRatingsUserListError("No existing ratings");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetRatingsUserListError(databaseError.getMessage());
            }
        });
    }

    /**
     * Metodo que completa los usuarios y el request asociados a un rating
     */
    private static void fillRequestData( final DataSnapshot data,
                                         final onFillRatingDataListener listener) {
        // Three lookups run one after another: userTo, then userFrom, then the request named by
        // requestId. Each step starts only inside the previous step's success callback, and the
        // first failure ends the chain with its own message.
        UserController.getUser(data.child("userTo").getValue(String.class),
                new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User userTo) {
                UserController.getUser(data.child("userFrom").getValue(String.class),
                        new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(final User userFrom) {
                        RequestController.getRequest(
                                data.child("requestId").getValue(String.class),
                                new RequestController.onGetRequestListener() {
                            @Override
                            public void onGetRequestEvent(Request o) {
                                // The snapshot is read again here, only after all three lookups
                                // have succeeded.
                                Rating rating = getRatingFromDTO(new RatingDTO(data,
                                        userTo, userFrom,o));

                                listener.onFillRatingDataEvent(rating);
                            }

                            @Override
                            public void onGetRequestError(String s) {
                                Log.d("GetTransaction", "No existing Request: " +
                                        data.child("requestId")
                                                .getValue(String.class) + ", Error: " +s);
                                listener.onFillRatingDataError("No existing Request: " +
                                        data.child("requestId")
                                        .getValue(String.class) + ", Error: " +s);
                            }
                        });
                    }

                    @Override
                    public void onGetUserError(String error) {
                        listener.onFillRatingDataError("No existing UserFrom");
                    }
                });
            }

            @Override
            public void onGetUserError(String error) {
                listener.onFillRatingDataError("No existing UserTo");
            }
        });
    }

    /**
     * Metodo que obtiene un objeto Rating de un dto Rating
     */
    private static Rating getRatingFromDTO(RatingDTO ratingDTO) {
        Rating rating = new Rating();

        rating.setId(ratingDTO.id);
        rating.setUserFrom(ratingDTO.userFrom);
        rating.setUserTo(ratingDTO.userTo);
        rating.setRequest(ratingDTO.request);
        // A date of 0 means unset, so the matching setter is not called.
        if (ratingDTO.dateUserFrom != 0) {
            rating.setDateUserFrom(new Date(ratingDTO.dateUserFrom));
        }
        if (ratingDTO.dateUserTo != 0 ) {
            rating.setDateUserTo(new Date(ratingDTO.dateUserTo));
        }
        rating.setUserFromComment(ratingDTO.userFromComment);
        rating.setUserFromScore(ratingDTO.userFromScore);
        rating.setUserToComment(ratingDTO.userToComment);
        rating.setUserToScore(ratingDTO.userToScore);

        return rating;
    }

    /**
     * Clase DTO para el Rating
     */
    public static class RatingDTO {

        /**
         * Fields not filled keep Java defaults: null comments, 0 scores and 0 dates, and
         * getRatingFromDTO treats a 0 date as absent.
         */
        private String id,userToComment,userFromComment;
        private User userTo,userFrom;
        private Request request;
        private int userToScore, userFromScore;
        private long dateUserTo, dateUserFrom;

        /**
         * Users and request arrive already resolved from fillRequestData; the remaining fields are
         * optional and are read from the snapshot only when present.
         */
        public RatingDTO(DataSnapshot data, User userTo,User userFrom, Request request) {
            this.id = data.getKey();
            this.userTo = userTo;
            this.userFrom = userFrom;
            this.request = request;
            if (data.child("userFromComment").getValue(Object.class) != null) {
                this.userFromComment = data.child("userFromComment").getValue(String.class);
            }
            if (data.child("userToComment").getValue(Object.class) != null) {
                this.userToComment = data.child("userToComment").getValue(String.class);
            }
            // Scores are read as strings and parsed, so text that is not an integer makes
            // Integer.parseInt throw NumberFormatException inside the database callback.
            if (data.child("userFromScore").getValue(Object.class) != null){
                this.userFromScore = Integer.parseInt(data.child("userFromScore")
                        .getValue(String.class));
            }
            if (data.child("userToScore").getValue(Object.class) != null) {
                this.userToScore = Integer.parseInt(data.child("userToScore")
                        .getValue(String.class));
            }
            // A date may be stored as text or as a number; either way it ends up as epoch
            // milliseconds, and when neither branch applies the field stays 0.
            if (data.child("dateUserTo").getValue() instanceof String) {
                this.dateUserTo = Long.parseLong(
                        data.child("dateUserTo").getValue(String.class));
            } else if (data.child("dateUserTo").getValue(long.class) != null) {
                this.dateUserTo = data.child("dateUserTo").getValue(long.class);
            }
            if (data.child("dateUserFrom").getValue() instanceof String) {
                this.dateUserFrom = Long.parseLong(
                        data.child("dateUserFrom").getValue(String.class));
            } else if (data.child("dateUserFrom").getValue(long.class) != null) {
                this.dateUserFrom = data.child("dateUserFrom").getValue(long.class);
            }
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
