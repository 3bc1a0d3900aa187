/*
 * Stores request records in the Firebase Realtime Database and rebuilds them into Request objects.
 * Writes go to the requests node, or to requestsRemittance when the from-side is a Remittance.
 * Each record keeps only ids for its users, transactions or remittances, and status. Reads take a
 * record snapshot and resolve userTo, userFrom and the two transaction sides one after another
 * through the user, transaction and remittance controllers, then copy everything into a Request
 * through RequestDTO and getRequestFromDTO. The live list methods keep child listeners on a user's
 * records and report them as added or deleted by comparing the stored status id with the status
 * keyed "SE" or "AC", using hashes held by ApplicationDataController to skip records already
 * tracked.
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
import com.zenmelor.app.model.ITransactionComponent;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, and every path is built from the one shared root reference, so callers
 * never create an instance.
 */
public class RequestController {

    /**
     * Root reference, taken once when the class loads; paths such as requests/<key> and
     * requestsRemittance/<key> are built from it on each call.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Adds a new record under requests and then reads it back, so the listener gets a Request
     * whose id is the new push key. The request must already carry both users, both transactions
     * and a status, because their getId results are read here. createdAt and updatedAt both take
     * the same millisecond value from one Date.
     */
    public static void create(Request request, final onGetRequestListener listener){
        DatabaseReference requestRef = ref.child("requests");

        Map<String, Object> requestData = new HashMap<>();
        final Date date = new Date();

        // The stored id field is whatever the caller's request holds. The record's database key
        // comes from push below, and reads take the Request id from that key, not from this field.
        requestData.put("id", request.getId());
        requestData.put("createdAt", date.getTime());
        requestData.put("updatedAt", date.getTime());
        requestData.put("userTo", request.getUserTo().getId());
        requestData.put("userFrom", request.getUserFrom().getId());
        requestData.put("transactionFrom", request.getTransactionFrom().getId());
        requestData.put("transactionTo", request.getTransactionTo().getId());
        requestData.put("keyRoom", request.getKeyRoom());
        // Only the status id is stored. Reads turn it back into a Status through getStatusIdHash.
        requestData.put("status", request.getStatus().getId());

        // push creates a child with a new unique key under requests; that key is what the readback
        // below looks up.
        DatabaseReference newRequest = requestRef.push();

        // The write is not awaited, and the readback is started straight after it.
        newRequest.setValue(requestData);

        getRequest(newRequest.getKey(), listener);
    }

    /**
     * Reads requests/<id> once and answers through the listener. It passes null when the node has
     * no children, a built Request when all four lookups succeed, or an error naming the first
     * link that could not be resolved. The lookups nest, userTo then userFrom then transactionFrom
     * then transactionTo, so each starts only after the one before has succeeded.
     */
    public static void getRequest(final String id, final onGetRequestListener listener) {
        DatabaseReference transactionRef = ref.child("requests").child(id);

        // Ordering only affects the order of the node's children; the snapshot still holds the
        // whole record.
        Query queryRef = transactionRef.orderByKey();

        // A single-value listener fires once and is then detached, so later edits to the record do
        // not reach this listener.
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshotRequest) {
                // A missing record gives an empty snapshot, so a child count of zero is treated as
                // not found rather than as an error.
                if (dataSnapshotRequest.getChildrenCount() > 0) {
                    // Each nested callback captures the results of the earlier lookups as final
                    // locals, so the innermost one has all four parts to build the Request.
                    UserController.getUser(dataSnapshotRequest.child("userTo").getValue(String.class), new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(final User userTo) {
                            UserController.getUser(dataSnapshotRequest.child("userFrom").getValue(String.class), new UserController.onGetUserListener() {
                                @Override
                                public void onGetUserEvent(final User userFrom) {
                                    TransactionController.getTransaction(dataSnapshotRequest.child("transactionFrom").getValue(String.class), new TransactionController.onGetTransactionListener() {
                                        @Override
                                        public void onGetTransactionEvent(final Transaction transactionFrom) {
                                            TransactionController.getTransaction(dataSnapshotRequest.child("transactionTo").getValue(String.class), new TransactionController.onGetTransactionListener() {
                                                @Override
                                                public void onGetTransactionEvent(final Transaction transactionTo) {
                                                    // Maps the stored status id string back to its
                                                    // Status object through getStatusIdHash, the reverse
                                                    // of what the write methods store.
                                                    Status status = ApplicationDataController.getInstance().getStatusIdHash().get(dataSnapshotRequest.child("status").getValue(String.class));
                                                    // RequestDTO takes the id from the snapshot key, so
                                                    // the returned Request's id is the database key.
                                                    Request request = RequestController.getRequestFromDTO(new RequestDTO(dataSnapshotRequest, userTo, userFrom, transactionFrom, transactionTo, status));
                                                    listener.onGetRequestEvent(request);
                                                }

                                                @Override
                                                public void onGetTransactionError(String error) {
                                                    // The lower-level error text is dropped here; the
                                                    // caller only learns which of the four links was
                                                    // missing.
                                                    listener.onGetRequestError("No existing TransactionTo");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onGetTransactionError(String error) {
                                            listener.onGetRequestError("No existing TransactionFrom");
                                        }
                                    });
                                }

                                @Override
                                public void onGetUserError(String error) {
                                    listener.onGetRequestError("No existing UserFrom");
                                }
                            });
                        }

                        @Override
                        public void onGetUserError(String error) {
                            listener.onGetRequestError("No existing UserTo");
                        }
                    });
                } else {
                    // Not-found comes through the success callback as null, so onGetRequestEvent
                    // handlers must null-check before using the request.
                    listener.onGetRequestEvent(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // onCancelled is raised when the read fails or is denied, not when the record is
                // missing. Either way the caller sees this fixed message.
                listener.onGetRequestError("No existing Request");
            }
        });
    }

    /**
     * Rewrites requests/<id> with the caller's fields and a fresh updatedAt, keeps createdAt from
     * the request, and then reads the record back to the listener. Unlike the one-argument update,
     * it always writes under requests and does not put id into the map.
     */
    public static void update(Request request, final onGetRequestListener listener) {
        ref.child("requests");

        Map<String, Object> requestData = new HashMap<>();
        final Date date = new Date();

        // createdAt is copied from the request, so the request must hold a date there; the
        // original creation time is kept while updatedAt moves to now.
        requestData.put("createdAt", request.getCreatedAt().getTime());
        requestData.put("updatedAt", date.getTime());
        requestData.put("userTo", request.getUserTo().getId());
        requestData.put("userFrom", request.getUserFrom().getId());
        requestData.put("transactionFrom", request.getTransactionFrom().getId());
        requestData.put("transactionTo", request.getTransactionTo().getId());
        requestData.put("keyRoom", request.getKeyRoom());
        requestData.put("chatId", request.getChatId());
        requestData.put("status", request.getStatus().getId());
        requestData.put("startMessage",request.getStartMessage());

        Map<String, Object> childUpdates = new HashMap<>();
        // updateChildren with a full path writes the whole map as that record's value, so a child
        // that is not put into requestData, such as lastMessage, is not kept at requests/<id>.
        childUpdates.put("/requests/" + request.getId(), requestData);

        ref.updateChildren(childUpdates);

        // The readback starts without waiting for updateChildren to finish; the listener gets
        // whatever getRequest then finds at requests/<id>.
        getRequest(request.getId(), listener);
    }

    /**
     * Write-only update with no callback. Only the runtime type of getTransactionFrom decides both
     * the node and the key names. getTransactionTo is filed under the matching key without a check
     * of its own.
     */
    public static void update(Request request) {
        ref.child("requests");

        Map<String, Object> requestData = new HashMap<>();
        final Date date = new Date();

        requestData.put("id", request.getId());
        requestData.put("createdAt", request.getCreatedAt().getTime());
        requestData.put("updatedAt", date.getTime());
        requestData.put("userTo", request.getUserTo().getId());
        requestData.put("userFrom", request.getUserFrom().getId());
        // A remittance zeep lives under requestsRemittance, with remittanceFrom and remittanceTo.
        boolean remittance = request.getTransactionFrom() instanceof Remittance;
        // Example: a Remittance from-side stores the two ids under remittanceFrom and
        // remittanceTo; a Transaction from-side stores them under transactionFrom and
        // transactionTo.
        requestData.put(remittance ? "remittanceFrom" : "transactionFrom", request.getTransactionFrom().getId());
        requestData.put(remittance ? "remittanceTo" : "transactionTo", request.getTransactionTo().getId());
        requestData.put("keyRoom", request.getKeyRoom());
        requestData.put("chatId", request.getChatId());
        requestData.put("startMessage",request.getStartMessage());
        requestData.put("status", request.getStatus().getId());

        Map<String, Object> childUpdates = new HashMap<>();
        // The same flag picks the parent node, so the key names in the map and the path always
        // agree.
        childUpdates.put((remittance ? "/requestsRemittance/" : "/requests/") + request.getId(), requestData);

        ref.updateChildren(childUpdates);
    }

    /**
     * Leaves the record in place and rewrites requests/<id> with its status set to the id of the
     * status keyed "CA" and a new updatedAt. Every live listener here filters by status, so the
     * record then drops out of the "SE" and "AC" lists through their onChildChanged branches. It
     * always targets requests, never requestsRemittance.
     */
    public static void delete(Request request) {
        Map<String, Object> requestData = new HashMap<>();

        requestData.put("createdAt", request.getCreatedAt().getTime());
        requestData.put("userTo", request.getUserTo().getId());
        requestData.put("userFrom", request.getUserFrom().getId());
        requestData.put("transactionFrom", request.getTransactionFrom().getId());
        requestData.put("transactionTo", request.getTransactionTo().getId());
        requestData.put("keyRoom", request.getKeyRoom());
        requestData.put("chatId", request.getChatId());
        // getStatusHash is looked up by the short code "CA", and only the resulting Status id is
        // stored, in the same form the other writes use.
        requestData.put("status", ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        requestData.put("updatedAt", (new Date().getTime()));

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/requests/" + request.getId(), requestData);

        ref.updateChildren(childUpdates);
    }

    /**
     * Keeps a live child listener on the records under requests whose userTo equals the user's id,
     * and forwards those whose status is the "SE" id. The query stays attached after this returns,
     * and no reference to it is kept here. getZeepReceivedHash decides which keys count as already
     * shown.
     */
    public static void getReceivedRequests(final User user, final onGetRequestEventListener listener) {

        // The userTo filter runs in the database; status filtering is done in the callbacks
        // because a Firebase query can order by only one child.
        Query queryRef = ref.child("requests").orderByChild("userTo").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Firebase calls onChildAdded once for each matching record already stored, then
                // for each new one. Only records whose status string equals the "SE" status id and
                // whose key is not yet in the received hash are built, so a record already tracked
                // is not added twice.
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())
                        && !ApplicationDataController.getInstance().getZeepReceivedHash().containsKey(dataSnapshot.getKey())) {
                    // fillRequestData resolves users and transactions asynchronously, so
                    // onItemAdded calls may arrive in a different order from the snapshots.
                    fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A change is sorted by the record's new status. Leaving "SE" reports a tracked
                // key as deleted, and reaching "SE" builds an untracked record. Any other change
                // to an "SE" record already in the hash, or to a non-"SE" record not in it,
                // produces no call.
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())) {
                        if (ApplicationDataController.getInstance().getZeepReceivedHash().containsKey(dataSnapshot.getKey())) {
                            // Only the key is reported, since no Request is built for a record
                            // that is leaving the list.
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getZeepReceivedHash().containsKey(dataSnapshot.getKey()))
                            fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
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
                // After onCancelled Firebase detaches the listener, so this fixed message is the
                // last event this query sends.
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Works like getReceivedRequests but over requestsRemittance. Records are built by
     * fillRequestRemittancesData and checked against getRemittancesReceivedHash instead of the
     * zeep hash.
     */
    public static void getRemittancesReceivedRequests(final User user, final onGetRequestEventListener listener) {

        Query queryRef = ref.child("requestsRemittance").orderByChild("userTo").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Example: a stored record whose status equals the "SE" id and whose key is absent
                // from getRemittancesReceivedHash is built and added. The same record seen again
                // once its key is in that hash is skipped.
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())
                        && !ApplicationDataController.getInstance().getRemittancesReceivedHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Same status split as the non-remittance received listener: leaving "SE" deletes
                // a tracked key, and entering "SE" builds an untracked record.
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())) {
                        if (ApplicationDataController.getInstance().getRemittancesReceivedHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getRemittancesReceivedHash().containsKey(dataSnapshot.getKey())) {
                            fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
                                    listener.onItemError(error);
                                }
                            });
                        }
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Works like getReceivedRequests but matches userFrom, so it covers records the user created.
     * getZeepSentHash decides what is already tracked.
     */
    public static void getSentRequests(final User user, final onGetRequestEventListener listener) {

        Query queryRef = ref.child("requests").orderByChild("userFrom").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())
                        && !ApplicationDataController.getInstance().getZeepSentHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // This comparison ignores case, while the one in onChildAdded does not, so a
                    // status id that differs from the "SE" id only in letter case still counts as
                    // "SE" here.
                    if (!dataSnapshot.child("status").getValue(String.class).equalsIgnoreCase(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())) {
                        // Before the hash check, the shared sent list is scanned for an entry
                        // whose id matches the key, ignoring case. The scan stops at the first
                        // match after reporting that key.
                        List<Request> requestSent = ApplicationDataController.getInstance().getZeepSent();
                        Iterator<Request> ite = requestSent.iterator();

                        while (ite.hasNext()) {
                            Request value = ite.next();

                            if (value.getId().equalsIgnoreCase(dataSnapshot.getKey())) {
                                listener.onItemDeleted(dataSnapshot.getKey());
                                break;
                            }
                        }
                        if (ApplicationDataController.getInstance().getZeepSentHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getZeepSentHash().containsKey(dataSnapshot.getKey())) {
                            fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
                                    listener.onItemError(error);
                                }
                            });
                        }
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Sent-side listener for requestsRemittance. It matches userFrom, is checked against
     * getRemittancesSentHash and builds records with fillRequestRemittancesData.
     */
    public static void getRemittancesSentRequests(final User user, final onGetRequestEventListener listener) {

        final Query queryRef = ref.child("requestsRemittance").orderByChild("userFrom").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())
                        && !ApplicationDataController.getInstance().getRemittancesSentHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equalsIgnoreCase(ApplicationDataController.getInstance().getStatusHash().get("SE").getId())) {
                        List<Request> requestSent = ApplicationDataController.getInstance().getRemittancesSent();

                        // getRemittancesSent can return null, so the list scan is skipped then and
                        // only the hash check below runs.
                        if (requestSent != null) {
                            Iterator<Request> ite = requestSent.iterator();

                            while (ite.hasNext()) {
                                Request value = ite.next();

                                if (value.getId().equalsIgnoreCase(dataSnapshot.getKey())) {
                                    listener.onItemDeleted(dataSnapshot.getKey());
                                    break;
                                }
                            }
                        }

                        // The hash lookup uses the exact key, so it does not depend on the
                        // case-insensitive list scan above.
                        if (ApplicationDataController.getInstance().getRemittancesSentHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getRemittancesSentHash().containsKey(dataSnapshot.getKey())) {
                            fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
                                    listener.onItemError(error);
                                }
                            });
                        }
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Builds Requests for each child of dataSnapshotRequest whose status id equals status.getId()
     * and hands them over in one list. Each child is filled separately. The list is delivered when
     * the count of built requests reaches the count of matching children, so its order is the
     * order in which the lookups finish. With no matching child the empty list is delivered at
     * once.
     */
    public static void fillRequestListData(final DataSnapshot dataSnapshotRequest,Status status, final onFillRequestListDataListener listener){
        final ArrayList<Request> requests = new ArrayList<>();

        final Iterator<DataSnapshot> index = dataSnapshotRequest.getChildren().iterator();
        final ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();

        // The iterator is advanced exactly getChildrenCount times, one step per child, so the loop
        // index is only a counter.
        for (int i = 0; i < dataSnapshotRequest.getChildrenCount(); i++) {
            DataSnapshot dataRequest = index.next();
            // Example: with three children whose status ids are the target, another id and the
            // target, two snapshots are kept and fillRequestData is started twice.
            if(dataRequest.child("status").getValue(String.class).equals(status.getId()))
                listDataSnapshot.add(dataRequest);
        }

        if(!listDataSnapshot.isEmpty()) {
            for (int j = 0; j < listDataSnapshot.size(); j++) {
                DataSnapshot data = listDataSnapshot.get(j);
                // All fills are started before any of them finishes; the shared requests list
                // gathers their results as the callbacks arrive.
                fillRequestData(data, new onFillRequestDataListener() {
                    @Override
                    public void onFillRequestDataEvent(Request request) {
                        requests.add(request);
                        // Example: with two matching snapshots, the first success brings the size
                        // to 1 and nothing is sent; the second brings it to 2 and the full list
                        // goes out.
                        if (requests.size() == listDataSnapshot.size())
                            listener.onFillRequestListDataEvent(requests);
                    }

                    @Override
                    public void onFillRequestDataError(String error) {
                        // Each failed record passes its own message on through a separate error
                        // call.
                        listener.onFillRequestListDataError(error);
                    }
                });

            }
        }else{
            listener.onFillRequestListDataEvent(requests);
        }
    }

    /**
     * Turns one record snapshot into a Request by resolving userTo, userFrom, transactionFrom and
     * transactionTo in that order. Each lookup starts from the previous one's success callback,
     * and the first failure ends the chain with an error. Transaction errors carry the missing id
     * and the lower-level message and are also written to the debug log.
     */
    private static void fillRequestData(final DataSnapshot data, final onFillRequestDataListener listener){
        UserController.getUser(data.child("userTo").getValue(String.class), new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User userTo) {
                UserController.getUser(data.child("userFrom").getValue(String.class), new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(final User userFrom) {
                        TransactionController.getTransaction(data.child("transactionFrom").getValue(String.class), new TransactionController.onGetTransactionListener() {
                            @Override
                            public void onGetTransactionEvent(final Transaction transactionFrom) {
                                TransactionController.getTransaction(data.child("transactionTo").getValue(String.class), new TransactionController.onGetTransactionListener() {
                                    @Override
                                    public void onGetTransactionEvent(final Transaction transactionTo) {
                                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                                        // The record key, not any stored id field, becomes the
                                        // Request id through RequestDTO.
                                        Request request = RequestController.getRequestFromDTO(new RequestDTO(data, userTo, userFrom, transactionFrom, transactionTo, status));
                                        listener.onFillRequestDataEvent(request);
                                    }

                                    @Override
                                    public void onGetTransactionError(String error) {
                                        Log.d("GetTransaction", "No existing TransactionTo: " + data.child("transactionTo").getValue(String.class) + ", Error: " + error);
                                        // The message built for the listener matches the log line,
                                        // so a caller can show or compare it without reading the
                                        // log.
                                        listener.onFillRequestDataError("No existing TransactionTo: " + data.child("transactionTo").getValue(String.class) + ", Error: " + error);
                                    }
                                });
                            }

                            @Override
                            public void onGetTransactionError(String error) {
                                Log.d("GetTransaction", "No existing TransactionFrom: " + data.child("transactionFrom").getValue(String.class) + ", Error: " + error);
                                listener.onFillRequestDataError("No existing TransactionFrom: " + data.child("transactionFrom").getValue(String.class) + ", Error: " + error);
                            }
                        });
                    }

                    @Override
                    public void onGetUserError(String error) {
                        // User lookup errors drop the lower-level message and name only which user
                        // was missing.
                        listener.onFillRequestDataError("No existing UserFrom");
                    }
                });
            }

            @Override
            public void onGetUserError(String error) {
                listener.onFillRequestDataError("No existing UserTo");
            }
        });
    }

    /**
     * Same chain as fillRequestData for remittance records. The two sides are read from
     * remittanceFrom and remittanceTo and fetched through RemittanceController. The Remittance
     * objects then go into RequestDTO as the transaction components.
     */
    private static void fillRequestRemittancesData(final DataSnapshot data, final onFillRequestDataListener listener){
        UserController.getUser(data.child("userTo").getValue(String.class), new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User userTo) {
                UserController.getUser(data.child("userFrom").getValue(String.class), new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(final User userFrom) {
                        RemittanceController.getRemittance(data.child("remittanceFrom").getValue(String.class), new RemittanceController.onGetRemittanceListener() {
                            @Override
                            public void onGetRemittanceEvent(final Remittance remittanceFrom) {
                                RemittanceController.getRemittance(data.child("remittanceTo").getValue(String.class), new RemittanceController.onGetRemittanceListener() {
                                    @Override
                                    public void onGetRemittanceEvent(final Remittance remittanceTo) {
                                        // The status is resolved only after both remittances are
                                        // fetched, the same place it is resolved in the
                                        // transaction chain.
                                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                                        Request request = RequestController.getRequestFromDTO(new RequestDTO(data, userTo, userFrom, remittanceFrom, remittanceTo, status));
                                        listener.onFillRequestDataEvent(request);
                                    }

                                    @Override
                                    public void onGetRemittanceError(String error) {
                                        Log.d("GetRemittance", "No existing RemittanceTo: " + data.child("remittanceTo").getValue(String.class) + ", Error: " + error);
                                        listener.onFillRequestDataError("No existing RemittanceTo: " + data.child("remittanceTo").getValue(String.class) + ", Error: " + error);
                                    }
                                });
                            }

                            @Override
                            public void onGetRemittanceError(String error) {
                                Log.d("GetRemittance", "No existing RemittanceFrom: " + data.child("remittanceFrom").getValue(String.class) + ", Error: " + error);
                                listener.onFillRequestDataError("No existing RemittanceFrom: " + data.child("remittanceFrom").getValue(String.class) + ", Error: " + error);
                            }
                        });
                    }

                    @Override
                    public void onGetUserError(String error) {
                        listener.onFillRequestDataError("No existing UserFrom");
                    }
                });
            }

            @Override
            public void onGetUserError(String error) {
                listener.onFillRequestDataError("No existing UserTo");
            }
        });
    }

    /**
     * Registers two live listeners on requests, one for records the user sent and one for records
     * sent to the user. Both feed the same listener with records whose status is the "AC" id, and
     * both consult getZeepAcceptedHash before adding a record.
     */
    public static void getAcceptedRequests(User user, final onGetRequestEventListener listener) {
        ref.child("requests");

        getAcceptedFromRequests(user, listener);
        getAcceptedToRequests(user, listener);
    }

    /**
     * Same two-sided setup over requestsRemittance, with getRemittancesAcceptedHash as the
     * tracking hash.
     */
    public static void getRemittancesAcceptedRequests(User user, final onGetRequestEventListener listener) {
        ref.child("requestsRemittance");

        getAcceptedRemittancesFromRequests(user, listener);
        getAcceptedRemittancesToRequests(user, listener);
    }

    /**
     * Live listener on requests where userFrom is the user. It reports records that have or reach
     * the "AC" status and reports tracked records that leave it as deleted.
     */
    private static void getAcceptedFromRequests(final User user, final onGetRequestEventListener listener) {

        final Query queryRef = ref.child("requests").orderByChild("userFrom").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The same record can also reach the receiver-side listener; the shared accepted
                // hash is what keeps an already tracked key from being added here.
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())
                        && !ApplicationDataController.getInstance().getZeepAcceptedHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())) {
                        if (ApplicationDataController.getInstance().getZeepAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                            @Override
                            public void onFillRequestDataEvent(Request request) {
                                listener.onItemAdded(request);
                            }

                            @Override
                            public void onFillRequestDataError(String error) {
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Counterpart of getAcceptedFromRequests for records where userTo is the user. It checks the
     * same accepted hash, so tracking is shared with the sender-side listener.
     */
    private static void getAcceptedToRequests(final User user, final onGetRequestEventListener listener) {

        final Query queryRef = ref.child("requests").orderByChild("userTo").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())
                        && !ApplicationDataController.getInstance().getZeepAcceptedHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // Leaving "AC" deletes a tracked key; reaching "AC" builds the record only if
                    // its key is not tracked yet.
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())) {
                        if (ApplicationDataController.getInstance().getZeepAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getZeepAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            fillRequestData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
                                    listener.onItemError(error);
                                }
                            });
                        }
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Sender-side accepted listener over requestsRemittance. Records are built by
     * fillRequestRemittancesData and tracked through getRemittancesAcceptedHash.
     */
    private static void getAcceptedRemittancesFromRequests(final User user, final onGetRequestEventListener listener) {

        final Query queryRef = ref.child("requestsRemittance").orderByChild("userFrom").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())
                        && !ApplicationDataController.getInstance().getRemittancesAcceptedHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())) {
                        if (ApplicationDataController.getInstance().getRemittancesAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                            @Override
                            public void onFillRequestDataEvent(Request request) {
                                listener.onItemAdded(request);
                            }

                            @Override
                            public void onFillRequestDataError(String error) {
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Receiver-side accepted listener over requestsRemittance, sharing getRemittancesAcceptedHash
     * with the sender-side one.
     */
    private static void getAcceptedRemittancesToRequests(final User user, final onGetRequestEventListener listener) {

        final Query queryRef = ref.child("requestsRemittance").orderByChild("userTo").equalTo(user.getId());

        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0
                        && dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())
                        && !ApplicationDataController.getInstance().getRemittancesAcceptedHash().containsKey(dataSnapshot.getKey())) {
                    fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                        @Override
                        public void onFillRequestDataEvent(Request request) {
                            listener.onItemAdded(request);
                        }

                        @Override
                        public void onFillRequestDataError(String error) {
                            listener.onItemError(error);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // A status change away from "AC" turns into onItemDeleted only for keys the
                    // accepted hash already holds.
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("AC").getId())) {
                        if (ApplicationDataController.getInstance().getRemittancesAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getRemittancesAcceptedHash().containsKey(dataSnapshot.getKey())) {
                            fillRequestRemittancesData(dataSnapshot, new onFillRequestDataListener() {
                                @Override
                                public void onFillRequestDataEvent(Request request) {
                                    listener.onItemAdded(request);
                                }

                                @Override
                                public void onFillRequestDataError(String error) {
                                    listener.onItemError(error);
                                }
                            });
                        }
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
                listener.onItemError("No existing Request");
            }
        });
    }

    /**
     * Copies the DTO into a new Request. A timestamp of 0 skips its setter, so that date keeps
     * whatever value a new Request starts with instead of becoming the epoch. Example: createdAt
     * 1700 becomes new Date(1700), while createdAt 0 leaves setCreatedAt uncalled.
     */
    private static Request getRequestFromDTO(RequestDTO requestDTO) {
        Request request = new Request();

        request.setId(requestDTO.id);
        request.setUserFrom(requestDTO.userFrom);
        request.setUserTo(requestDTO.userTo);
        request.setTransactionFrom(requestDTO.from);
        request.setTransactionTo(requestDTO.to);

        if (requestDTO.createdAt != 0)
            request.setCreatedAt(new Date(requestDTO.createdAt));

        if (requestDTO.updatedAt != 0)
            request.setUpdatedAt(new Date(requestDTO.updatedAt));

        request.setLastMessage(requestDTO.lastMessage);
        request.setKeyRoom(requestDTO.keyRoom);
        request.setStatus(requestDTO.status);
        request.setChatId(requestDTO.chatId);
        request.setStartMessage(requestDTO.startMessage);

        return request;
    }

    /**
     * Callbacks for the live list queries: onItemAdded gets a fully built Request, onItemDeleted
     * only the record key, and onItemError a message string.
     */
    public interface onGetRequestEventListener {
        void onItemAdded(Request request);

        void onItemChanged(Request request);

        void onItemDeleted(String id);

        void onItemError(String message);
    }

    /**
     * One-shot result for create, the two-argument update and getRequest; onGetRequestEvent
     * receives null when the record has no children.
     */
    public interface onGetRequestListener {
        void onGetRequestEvent(Request request);

        void onGetRequestError(String error);
    }

    /**
     * Internal callback through which fillRequestData and fillRequestRemittancesData hand one
     * built Request, or an error message, to the query listeners.
     */
    private interface onFillRequestDataListener{
        void onFillRequestDataEvent(Request request);
        void onFillRequestDataError(String error);
    }

    /**
     * Internal callback for fillRequestListData: one call with the whole list, or one error call
     * for each record that failed.
     */
    private interface onFillRequestListDataListener{
        void onFillRequestListDataEvent(ArrayList<Request> request);
        void onFillRequestListDataError(String error);
    }

    /**
     * Gathers one record's raw fields from a snapshot, together with the users, transaction
     * components and status that were already resolved, so getRequestFromDTO can copy them in one
     * place. from and to are typed as ITransactionComponent, which lets Transaction and Remittance
     * records share this class.
     */
    public static class RequestDTO {
        private String id;
        private User userTo;
        private User userFrom;
        private ITransactionComponent from;
        private ITransactionComponent to;
        private String keyRoom;
        private String chatId;
        private String lastMessage;
        private String startMessage;
        private Status status;
        private long createdAt;
        private long updatedAt;

        /**
         * id is the snapshot key, so a Request built from this DTO carries the key of its database
         * node.
         */
        public RequestDTO(DataSnapshot request, User userTo, User userFrom, ITransactionComponent from, ITransactionComponent to, Status status) {
            this.id = request.getKey();
            this.userTo = userTo;
            this.userFrom = userFrom;
            this.from = from;
            this.to = to;
            this.keyRoom = request.child("keyRoom").getValue(String.class);

            // Optional fields are read only when present; an absent chatId, lastMessage or
            // startMessage stays null.
            if (request.child("chatId").getValue(Object.class) != null)
                this.chatId = request.child("chatId").getValue(String.class);

            if (request.child("lastMessage").getValue(Object.class) != null)
                this.lastMessage = request.child("lastMessage").getValue(String.class);

            if(request.child("startMessage").getValue(Object.class) != null)
                this.startMessage = request.child("startMessage").getValue(String.class);

            this.status = status;

            // createdAt may be stored as a numeric string or as a number. A string such as "1700"
            // is parsed to 1700L, and a number is read directly as a long.
            if (request.child("createdAt").getValue() instanceof String)
                this.createdAt = Long.parseLong(request.child("createdAt").getValue(String.class));
            else
                this.createdAt = request.child("createdAt").getValue(long.class);

            // updatedAt gets the same string-or-number handling as createdAt, so older
            // string-valued records still load.
            if (request.child("updatedAt").getValue() instanceof String)
                this.updatedAt = Long.parseLong(request.child("updatedAt").getValue(String.class));
            else
                this.updatedAt = request.child("updatedAt").getValue(long.class);
        }

        /**
         * Lets a caller replace the key-derived id after construction; getRequestFromDTO copies
         * whichever id is set at that point.
         */
        public void setId(String id) {
            this.id = id;
        }
    }
}
