/*
 * Copies Parse "Request" rows into the Firebase "request" node, replacing each pointer column with
 * the id of an object already in Firebase. For each fetched row, loadRequestFromParse follows
 * relationId/<pointer objectId> to a push key and loads the object through TransactionController,
 * UserController or StatusController. Each lookup is nested in the previous one's success
 * callback. The shared requests list and skipped counter track finished rows. When they cover
 * every fetched row, the list goes to the listener from loadRequestsFromParseToFirebase, which
 * rewrites the node and records new keys in relationId. Every pointed-to object's relationId entry
 * must exist beforehand.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenmelor.app.controllers.StatusController;
import com.zenmelor.app.controllers.TransactionController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state apart from ref. A run's state lives in locals that the nested callbacks capture.
 */
public class LoadDataRequestController {

    /**
     * Root of the default database. Both the relationId lookups and the final writes start from
     * it.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();


    /**
     * Returns immediately. The listener may first receive error calls for individual rows. Then,
     * once every row is accounted for, it receives one event with the rows that resolved.
     */
    public static void loadRequestsFromParseToFirebase() {
        loadRequestFromParse(new onGetRequestListListener() {
            @Override
            public void onGetRequestListEvent(ArrayList<Request> requests) {
                // When every row was skipped, the list arrives empty and this guard leaves the
                // existing "request" node untouched.
                if (!requests.isEmpty()) {
                    Log.d("RequestParse", "onGetRequestListEvent: size list requests" + requests.size());
                    loadRequestToFirebase(requests);
                }
            }

            @Override
            public void onGetRequestListError(String error) {
                // Row-level failures are logged here one at a time; they do not stop the other
                // rows.
                Log.d("RequestParse", "onGetRequestListEvent: error" + error);
            }
        });
    }

    /**
     * Expects fully resolved requests. Both dates and all five linked objects must be non-null, or
     * the calls below throw NullPointerException.
     */
    private static void loadRequestToFirebase(ArrayList<Request> requests) {
        DatabaseReference requestRef = ref.child("request");
        DatabaseReference relationRef = ref.child("relationId");
        // Issued before the pushes. A single client's writes are applied in order, so the clear
        // cannot remove the children pushed in the loop.
        requestRef.removeValue();

        for (Request request : requests) {
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("id", request.getId());
            requestData.put("createdAt", request.getCreatedAt().getTime());
            requestData.put("updatedAt", request.getUpdatedAt().getTime());
            // Only the linked objects' ids, as returned by their getId(), are stored. The objects
            // loaded during resolution are not embedded.
            requestData.put("userTo", request.getUserTo().getId());
            requestData.put("userFrom", request.getUserFrom().getId());
            requestData.put("transactionFrom", request.getTransactionFrom().getId());
            requestData.put("transactionTo", request.getTransactionTo().getId());
            requestData.put("keyRoom", request.getKeyRoom());
            requestData.put("status", request.getStatus().getId());
            // Logs the full map for every row, one line per request.
            Log.d("RequestParse", "request " + requestData.toString());

            // push() creates the key locally, so it can be recorded in relationId within the same
            // iteration.
            DatabaseReference newRequest = requestRef.push();
            newRequest.setValue(requestData);

            Map<String, String> firebase = new HashMap<>();
            firebase.put("idFirebase", newRequest.getKey());

            // For Parse objectId "r1" pushed as "k1" this writes relationId/r1 = {idFirebase:
            // "k1"}. That is the same shape the lookups in loadRequestFromParse read for other
            // tables.
            DatabaseReference newRelation = relationRef.child(request.getId());
            newRelation.setValue(firebase);

        }
    }


    /**
     * Fetches up to 500 Request rows, then resolves each row's five pointers one after another through
     * "relationId" and the matching controller. All rows run their chains concurrently. A request
     * is added only when its last lookup, status, succeeds; one that fails anywhere is skipped.
     */
    private static void loadRequestFromParse(final onGetRequestListListener listener) {
        // Filled in completion order, not query order, because each row's chain finishes at its
        // own pace.
        final ArrayList<Request> requests = new ArrayList<Request>();
        // Rows whose pointers could not all be resolved.
        final int[] skipped = {0};
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Request");
        // The included rows come back with the query, but only their objectIds are read below,
        // each used as a relationId key. Each of the five pointer columns must be set, or the
        // cast-and-getObjectId expression for it throws NullPointerException.
        query.include("transactionFrom");
        query.include("transactionTo");
        query.include("status");
        query.include("userFrom");
        query.include("userTo");
        // As in the other loaders, up to 500 rows, above the server's default row cap.
        query.setLimit(500);
        // done runs with either the fetched rows or an exception.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> matchList, com.parse.ParseException e) {
                if (e == null) {
                    // With no matching rows, nothing is started and neither listener method is
                    // called.
                    if (matchList.size() > 0) {
                        // Each iteration only starts the row's first lookup and moves on. Every
                        // later step runs from callbacks.
                        for (final ParseObject requestParse : matchList) {
                            // Captured by every callback in the chain below, which fill it in
                            // field by field.
                            final Request request = new Request();
                            // Both dates come straight from Parse and are later written without a
                            // null check in loadRequestToFirebase.
                            request.setCreatedAt(requestParse.getCreatedAt());
                            request.setUpdatedAt(requestParse.getUpdatedAt());
                            // keyRoom is optional: when absent it stays unset on the request.
                            if (requestParse.get("keyRoom") != null) {
                                request.setKeyRoom(requestParse.get("keyRoom").toString());
                            }
                            // The Parse objectId becomes both the stored "id" field and this
                            // request's own relationId key.
                            request.setId(requestParse.getObjectId());

                            //Cargando transactionFrom
                            DatabaseReference transactionFromRef = ref.child("relationId").child(((ParseObject) requestParse.get("transactionFrom")).getObjectId());
                            // A single-value listener reads relationId/<objectId> once and then
                            // detaches, so later changes there do not rerun the chain.
                            transactionFromRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshotTransactionFrom) {
                                    // An absent relation entry has no children. This request is
                                    // then skipped.
                                    if (dataSnapshotTransactionFrom.getChildrenCount() > 0) {
                                        // A relationId entry holds one child, idFirebase, so the
                                        // first child's value is the push key. For example,
                                        // {idFirebase: "k1"} yields "k1".
                                        DataSnapshot dataTransactionFrom = dataSnapshotTransactionFrom.getChildren().iterator().next();
                                        String keyFirebaseTF = dataTransactionFrom.getValue().toString();
                                        // The next lookup begins only in this success callback, so
                                        // a failure here ends the row's chain.
                                        TransactionController.getTransaction(keyFirebaseTF, new TransactionController.onGetTransactionListener() {
                                            @Override
                                            public void onGetTransactionEvent(Transaction transaction) {
                                                // Set before the next lookup starts, so by the
                                                // status step every earlier field is already filled
                                                // in.
                                                request.setTransactionFrom(transaction);
                                                //Cargando transactionTo
                                                DatabaseReference transactionToRef = ref.child("relationId").child(((ParseObject) requestParse.get("transactionTo")).getObjectId());
                                                // Second link: the same relationId lookup, now for
                                                // the transactionTo pointer.
                                                transactionToRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshotTransactionTo) {
                                                        // No relation entry skips this request.
                                                        if (dataSnapshotTransactionTo.getChildrenCount() > 0) {
                                                            DataSnapshot dataTransactionTo = dataSnapshotTransactionTo.getChildren().iterator().next();
                                                            String keyFirebaseTT = dataTransactionTo.getValue().toString();
                                                            // The key from the transactionTo entry goes through
                                                            // the same TransactionController.getTransaction call
                                                            // used for transactionFrom.
                                                            TransactionController.getTransaction(keyFirebaseTT, new TransactionController.onGetTransactionListener() {
                                                                @Override
                                                                public void onGetTransactionEvent(Transaction transaction) {
                                                                    request.setTransactionTo(transaction);
                                                                    //Cargando userFrom
                                                                    DatabaseReference userFromRef = ref.child("relationId").child(((ParseObject) requestParse.get("userFrom")).getObjectId());
                                                                    // Third link: userFrom, looked up in relationId and
                                                                    // then loaded through UserController.
                                                                    userFromRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(DataSnapshot dataSnapshotUserFrom) {
                                                                            // An absent user entry skips the row, just as the
                                                                            // transaction checks do.
                                                                            if (dataSnapshotUserFrom.getChildrenCount() > 0) {
                                                                                DataSnapshot dataUser = dataSnapshotUserFrom.getChildren().iterator().next();
                                                                                String keyFirebaseUser = dataUser.getValue().toString();
                                                                                UserController.getUser(keyFirebaseUser, new UserController.onGetUserListener() {
                                                                                    @Override
                                                                                    public void onGetUserEvent(User user) {
                                                                                        request.setUserFrom(user);
                                                                                        //Cargando userTo
                                                                                        DatabaseReference userToRef = ref.child("relationId").child(((ParseObject) requestParse.get("userTo")).getObjectId());
                                                                                        // Fourth link: userTo, resolved the same way as
                                                                                        // userFrom.
                                                                                        userToRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                            @Override
                                                                                            public void onDataChange(DataSnapshot dataSnapshotUserTo) {
                                                                                                if (dataSnapshotUserTo.getChildrenCount() > 0) {
                                                                                                    DataSnapshot dataUser = dataSnapshotUserTo.getChildren().iterator().next();
                                                                                                    String keyFirebaseUserTo = dataUser.getValue().toString();
                                                                                                    UserController.getUser(keyFirebaseUserTo, new UserController.onGetUserListener() {
                                                                                                        @Override
                                                                                                        public void onGetUserEvent(User user) {
                                                                                                            request.setUserTo(user);
                                                                                                            //Cargando status
                                                                                                            DatabaseReference statusRef = ref.child("relationId").child(((ParseObject) requestParse.get("status")).getObjectId());
                                                                                                            // Last link. Only its success adds the row to the
                                                                                                            // list.
                                                                                                            statusRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                @Override
                                                                                                                public void onDataChange(DataSnapshot dataSnapshotStatus) {
                                                                                                                    if (dataSnapshotStatus.getChildrenCount() > 0) {
                                                                                                                        DataSnapshot dataStatus = dataSnapshotStatus.getChildren().iterator().next();
                                                                                                                        String keyFirebaseStatus = dataStatus.getValue().toString();
                                                                                                                        // StatusController receives the push key recorded
                                                                                                                        // under this status's objectId, which
                                                                                                                        // LoadDataStatusController writes.
                                                                                                                        StatusController.getStatus(keyFirebaseStatus, new StatusController.onGetStatusListener() {
                                                                                                                            @Override
                                                                                                                            public void onGetStatusEvent(Status status) {
                                                                                                                                //Termino de cargar todos lo campos
                                                                                                                                request.setStatus(status);
                                                                                                                                // Reached only after all five lookups succeeded, so
                                                                                                                                // every request in the list has all its linked
                                                                                                                                // objects set.
                                                                                                                                requests.add(request);
                                                                                                                                // The list is handed on only once every fetched row
                                                                                                                                // has completed its chain or been skipped. matchList
                                                                                                                                // is final so this callback can compare against it.
                                                                                                                                if (requests.size() + skipped[0] == matchList.size()) {
                                                                                                                                    listener.onGetRequestListEvent(requests);

                                                                                                                                }
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onGetStatusError(String error) {
                                                                                                                                // The error is reported first and the row is then
                                                                                                                                // counted as skipped. If this was the last
                                                                                                                                // outstanding row, skipRequest delivers the list
                                                                                                                                // right after this message.
                                                                                                                                listener.onGetRequestListError("Error cargando status en Request de firebase");
                                                                                                                                skipRequest(requests, skipped, matchList.size(), listener);
                                                                                                                            }
                                                                                                                        });

                                                                                                                    } else {
                                                                                                                        // No relationId entry for the status pointer. The
                                                                                                                        // row is counted as skipped without an error
                                                                                                                        // message, as with a missing entry at every level of
                                                                                                                        // the chain.
                                                                                                                        skipRequest(requests, skipped, matchList.size(), listener);
                                                                                                                    }
                                                                                                                }

                                                                                                                @Override
                                                                                                                public void onCancelled(DatabaseError databaseError) {
                                                                                                                    // onCancelled fires when the database refuses the
                                                                                                                    // read, for example because of security rules.
                                                                                                                    listener.onGetRequestListError("Error cargando status en Request en firebase");
                                                                                                                    skipRequest(requests, skipped, matchList.size(), listener);
                                                                                                                }
                                                                                                            });

                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onGetUserError(String error) {
                                                                                                            // Same pattern as every failure branch: report, then
                                                                                                            // count the row as skipped so delivery is not held
                                                                                                            // back.
                                                                                                            listener.onGetRequestListError("Error cargando userTo en Request de firebase");
                                                                                                            skipRequest(requests, skipped, matchList.size(), listener);
                                                                                                        }
                                                                                                    });
                                                                                                } else {
                                                                                                    // A missing userTo entry skips the row silently, so
                                                                                                    // the status lookup never starts.
                                                                                                    skipRequest(requests, skipped, matchList.size(), listener);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onCancelled(DatabaseError databaseError) {
                                                                                                listener.onGetRequestListError("Error cargando userTo en Request en firebase");
                                                                                                skipRequest(requests, skipped, matchList.size(), listener);
                                                                                            }
                                                                                        });

                                                                                    }

                                                                                    @Override
                                                                                    public void onGetUserError(String error) {
                                                                                        listener.onGetRequestListError("Error cargando userFrom en Request de firebase");
                                                                                        skipRequest(requests, skipped, matchList.size(), listener);
                                                                                    }
                                                                                });

                                                                            } else {
                                                                                // Missing userFrom entry: the row is skipped
                                                                                // silently, and userTo and status are never looked
                                                                                // up.
                                                                                skipRequest(requests, skipped, matchList.size(), listener);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(DatabaseError databaseError) {
                                                                            listener.onGetRequestListError("Error cargando userFrom en Request en firebase");
                                                                            skipRequest(requests, skipped, matchList.size(), listener);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onGetTransactionError(String error) {
                                                                    listener.onGetRequestListError("Error cargando transactionTo en Request de firebase");
                                                                    skipRequest(requests, skipped, matchList.size(), listener);
                                                                }
                                                            });
                                                        } else {
                                                            // Missing transactionTo entry: the row is skipped
                                                            // silently before either user lookup.
                                                            skipRequest(requests, skipped, matchList.size(), listener);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        listener.onGetRequestListError("Error cargando transactionTo en Request en firebase");
                                                        skipRequest(requests, skipped, matchList.size(), listener);
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onGetTransactionError(String error) {
                                                listener.onGetRequestListError("Error cargando transactionFrom en Request de firebase");
                                                skipRequest(requests, skipped, matchList.size(), listener);
                                            }
                                        });

                                    } else {
                                        // No relationId entry for transactionFrom: the row is
                                        // counted as skipped with no error message, and none of
                                        // the later lookups run.
                                        skipRequest(requests, skipped, matchList.size(), listener);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    listener.onGetRequestListError("Error cargando transactionFrom en Request en firebase");
                                    // After this skip, the row's remaining four lookups are never
                                    // started.
                                    skipRequest(requests, skipped, matchList.size(), listener);
                                }
                            });

                        }
                    }
                } else {
                    // A failed query ends the run with this message alone, and no list is
                    // delivered.
                    listener.onGetRequestListError("Error cargando Request de parse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Counts a row that can't be copied. The list is handed on once every fetched row is either in
     * it or counted here, so one such row does not hold back the others.
     */
    private static void skipRequest(ArrayList<Request> requests, int[] skipped, int rows, onGetRequestListListener listener) {
        // Worked case with 3 rows: row 2 fails and rows 1 and 3 succeed. Whichever of the three
        // finishes last sees 2 + 1 == 3 and delivers a list of two. This check matches the one
        // after requests.add, so the last finisher triggers delivery whether it succeeded or not.
        skipped[0]++;
        // The sum grows by one each time a row ends. As long as each row ends only once, equality
        // is reached a single time and the listener gets one event.
        if (requests.size() + skipped[0] == rows) {
            listener.onGetRequestListEvent(requests);
        }
    }

    /**
     * Listener for loadRequestFromParse. Per-row error calls can precede the single event carrying
     * the resolved requests.
     */
    public static interface onGetRequestListListener {
        void onGetRequestListEvent(ArrayList<Request> requests);

        void onGetRequestListError(String error);

    }
}
