/*
 * Reads and writes transaction records under the "transactions" node of a Firebase Realtime
 * Database, and turns both stored records and JSON offers returned by an API into Transaction
 * objects. All writes go through one shared root reference, using updateChildren or push plus
 * setValue. Most writes then reload the record through getTransaction, so the caller's listener
 * receives a freshly built object. Every read resolves the creator id with UserController.getUser
 * and looks up currencies and status in ApplicationDataController's hash maps. It then packs the
 * pieces into a TransactionDTO and converts that with getTransactionFromDTO. List reads first
 * collect the matching snapshots, then start one user lookup per snapshot, and call the list
 * listener once the count of built transactions reaches the expected total.
 */
package com.zenmelor.app.controllers;

import android.location.Location;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction controller
 */
public class TransactionController {

    /**
     * These strings are the child keys used both to build write maps and to read snapshots. They
     * are public static but not final, so reassigning one changes the key for every later read and
     * write in the whole class.
     */
    public static String updatedAtParameter = "updatedAt";
    public static String createdAtParameter = "createdAt";
    public static String createdByParameter = "createdBy";
    public static String statusParameter = "status";
    public static String dueDateParameter = "dueDate";
    /**
     * The key text is written and read exactly as spelled here. Changing it would make reads look
     * under a different child than the one existing records were stored with.
     */
    public static String currencyNedeedParameter = "currencyNedeed";
    public static String currencyOfferedParameter = "currencyOffered";
    /**
     * Built as status short name, offered ISO and needed ISO joined by underscores. With short
     * name S, offered EUR and needed USD, the value is "S_EUR_USD". searchSpecificOffers compares
     * against this value with the two currencies in the opposite order.
     */
    public static String specificKeyParameter = "specificKey";
    public static String geopointParameter = "geopoint";
    public static String initialGeopointParameter = "initialGeopoint";

    /**
     * Created once, when the class is loaded. FirebaseDatabase.getInstance() needs the default
     * Firebase app to be initialised before this class is first touched.
     */
    private final static DatabaseReference ref = FirebaseDatabase.getInstance().getReference();


    /**
     * Delete an existing transaction
     *
     * @param transaction
     */
    public static void delete(final Transaction transaction, final onGetTransactionListener listener) {

        // Only two fields go into the map: the id of the status stored under key "CA" in the
        // status hash, and the current time in milliseconds. If the status hash has no "CA" entry,
        // get returns null and getId throws.
        Map<String, Object> transactionData = new HashMap<>();
        transactionData.put(statusParameter, ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        transactionData.put(updatedAtParameter, new Date().getTime());

        Map<String, Object> childUpdates = new HashMap<>();
        // Each field gets its own path key, so only the status keyed "CA" and updatedAt are
        // written. Every other stored field of the node is kept.
        for (Map.Entry<String, Object> entry : transactionData.entrySet()) {
            childUpdates.put("/transactions/" + transaction.getId() + "/" + entry.getKey(), entry.getValue());
        }
        // The write is asynchronous, and its completion is neither awaited nor checked.
        ref.updateChildren(childUpdates);

        // The reload starts right after the write is queued, without waiting for it to finish. The
        // Firebase client applies local writes to its cache before raising read events, so the
        // record read back can already carry the new status.
        getTransaction(transaction.getId(), listener);
    }

    /**
     * Delete an existing transaction
     *
     * @param transaction
     */
    public static void delete(final Transaction transaction) {

        // Unlike the overload above, this one rebuilds the full record and places it at the node's
        // own path. updateChildren therefore replaces the whole node, and any stored child missing
        // from this map is removed. dueDate is reset to the current time.
        Map<String, Object> transactionData = new HashMap<>();
        transactionData.put(dueDateParameter, new Date().getTime());
        if (transaction.getCreatedAt() != null) {
            // When createdAt is null the key is left out. Because the node is replaced, any stored
            // createdAt is then removed, and later reads leave the creation date unset.
            transactionData.put(createdAtParameter, transaction.getCreatedAt().getTime());
        }
        transactionData.put(updatedAtParameter, new Date().getTime());
        // createdBy, both currencies and the status must be non-null. This overload has no guard,
        // so a null throws before anything is written.
        transactionData.put(createdByParameter, transaction.getCreatedBy().getId());
        transactionData.put(statusParameter, ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        transactionData.put(currencyNedeedParameter, transaction.getCurrencyNeeded().getId());
        transactionData.put(currencyOfferedParameter, transaction.getCurrencyOffered().getId());
        transactionData.put(specificKeyParameter, transaction.getStatus().getShortName() + "_" + transaction.getCurrencyOffered().getIso() + "_" + transaction.getCurrencyNeeded().getIso());

        // Optional geopoints are written only when present. As with createdAt, leaving one out
        // removes any copy already stored on the replaced node.
        if (transaction.getGeopoint() != null) {
            transactionData.put(geopointParameter, transaction.getGeopoint());
        }
        if (transaction.getInitialGeopoint() != null) {
            transactionData.put(initialGeopointParameter, transaction.getInitialGeopoint());
        }

        Map<String, Object> childUpdates = new HashMap<>();
        // A single entry keyed by the node path, so the record is replaced as a whole rather than
        // merged field by field.
        childUpdates.put("/transactions/" + transaction.getId(), transactionData);
        ref.updateChildren(childUpdates);
    }

    /**
     * Update an existing transaction
     *
     * @param transaction
     */
    public static void update(Transaction transaction, final onGetTransactionListener listener) {
        // Without a creator nothing is written. The failure is logged and, when a listener is
        // given, reported to it.
        if (transaction.getCreatedBy() != null) {

            Map<String, Object> transactionData = new HashMap<>();

            // Every update moves dueDate to the moment of the update, whatever value the
            // transaction held before.
            transactionData.put(dueDateParameter, new Date().getTime());
            if (transaction.getCreatedAt() != null) {
                transactionData.put(createdAtParameter, transaction.getCreatedAt().getTime());
            }
            transactionData.put(updatedAtParameter, new Date().getTime());
            transactionData.put(createdByParameter, transaction.getCreatedBy().getId());
            // Here the status comes from the passed transaction, whereas delete always writes the
            // status keyed "CA".
            transactionData.put(statusParameter, transaction.getStatus().getId());
            transactionData.put(currencyNedeedParameter, transaction.getCurrencyNeeded().getId());
            transactionData.put(currencyOfferedParameter, transaction.getCurrencyOffered().getId());
            transactionData.put(specificKeyParameter, transaction.getStatus().getShortName() + "_" + transaction.getCurrencyOffered().getIso() + "_" + transaction.getCurrencyNeeded().getIso());

            if (transaction.getGeopoint() != null) {
                transactionData.put(geopointParameter, transaction.getGeopoint());
            }
            if (transaction.getInitialGeopoint() != null) {
                transactionData.put(initialGeopointParameter, transaction.getInitialGeopoint());
            }

            Map<String, Object> childUpdates = new HashMap<>();
            // The map sits at the node path, so the stored record is replaced: fields absent from
            // the map, such as a missing createdAt or geopoint, are deleted.
            childUpdates.put("/transactions/" + transaction.getId(), transactionData);
            ref.updateChildren(childUpdates);

            // The listener is optional here. When it is null, no reload is started, and the write
            // happens fire-and-forget.
            if (listener != null) {
                getTransaction(transaction.getId(), listener);
            }
        } else {
            Log.e("Transaction update", "Created by is null");
            if (listener != null) {
                // The error carries an empty message, so callers cannot tell this case apart by
                // its text.
                listener.onGetTransactionError("");
            }
        }
    }

    /**
     * Create a transaction in firebase database
     *
     * @param transaction
     * @param listener
     */
    public static void create(final Transaction transaction, final onGetTransactionListener listener) {

        Map<String, Object> transData = new HashMap<String, Object>();
        DatabaseReference transactionRef = ref.child("transactions");

        // One Date feeds both timestamps, so a new record starts with createdAt equal to
        // updatedAt.
        Date date = new Date();

        transData.put(createdAtParameter, date.getTime());
        transData.put(updatedAtParameter, date.getTime());
        try {
            transData.put(createdByParameter, transaction.getCreatedBy().getId());
        } catch (Exception e) {
            Log.d("Transaction", "create transaction null createdby " + transData.toString() + "error: " + e.toString());
        }
        transData.put(createdByParameter, transaction.getCreatedBy().getId());
        // The status and both currencies must be non-null. Their ids are stored, and specificKey
        // is derived from the same objects.
        transData.put(statusParameter, transaction.getStatus().getId());
        transData.put(currencyNedeedParameter, transaction.getCurrencyNeeded().getId());
        transData.put(currencyOfferedParameter, transaction.getCurrencyOffered().getId());
        transData.put(specificKeyParameter, transaction.getStatus().getShortName() + "_" + transaction.getCurrencyOffered().getIso() + "_" + transaction.getCurrencyNeeded().getIso());
        if (transaction.getGeopoint() != null) {
            transData.put(geopointParameter, transaction.getGeopoint());
        }
        if (transaction.getInitialGeopoint() != null) {
            transData.put(initialGeopointParameter, transaction.getInitialGeopoint());
        }

        // push() creates a new child with a unique, time-ordered key generated on the client, so
        // the key is known before the write reaches the server.
        DatabaseReference newTrans = transactionRef.push();
        newTrans.setValue(transData);

        // The record is reloaded by its new key, and the caller receives it built like any other
        // read. The listener must be non-null, because getTransaction calls it unconditionally.
        getTransaction(newTrans.getKey(), listener);

    }

    /**
     * Get transaction info by transactionId
     *
     * @param transactionId
     * @param listener
     */
    public static void getTransaction(final String transactionId, final onGetTransactionListener listener) {
        DatabaseReference transactionRef = ref.child("transactions").child(transactionId);

        // The snapshot is the record node itself, so its children are the stored fields. An id
        // with no record yields zero children.
        Query queryRef = transactionRef.orderByKey();

        // A single-value listener fires once and then detaches, so later changes to the record are
        // not delivered.
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshotTransaction) {
                if (dataSnapshotTransaction.getChildrenCount() > 0) {

                    // If the record exists but has no createdBy child, neither callback branch
                    // runs, and the listener gets no call at all.
                    if (dataSnapshotTransaction.child(createdByParameter).getValue() != null) {

                        UserController.getUser(dataSnapshotTransaction.child(createdByParameter).getValue(String.class), new UserController.onGetUserListener() {
                            @Override
                            public void onGetUserEvent(User createdBy) {

                                // Currencies are looked up by their stored ids. An id missing from
                                // the currency hash gives a null currency in the result.
                                Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(dataSnapshotTransaction.child(currencyNedeedParameter).getValue(String.class));
                                Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(dataSnapshotTransaction.child(currencyOfferedParameter).getValue(String.class));
                                // Reads resolve status through getStatusIdHash, which is keyed by
                                // status id. Writes use getStatusHash, which is keyed by codes
                                // such as "CA" and "PE".
                                Status status = ApplicationDataController.getInstance().getStatusIdHash().get(dataSnapshotTransaction.child(statusParameter).getValue(String.class));

                                // Passing -1 as the distance leaves the DTO distance at 0. When a
                                // geopoint is stored, the built transaction therefore gets a
                                // distance of 0.0.
                                Transaction transaction = getTransactionFromDTO(new TransactionDTO(dataSnapshotTransaction, createdBy, currencyNedeed, currencyOffered, status, dataSnapshotTransaction.child(geopointParameter).getValue(), dataSnapshotTransaction.child(initialGeopointParameter).getValue(), -1));

                                listener.onGetTransactionEvent(transaction);
                            }

                            @Override
                            public void onGetUserError(String error) {
                                listener.onGetTransactionError("No existing createdBy");
                            }
                        });
                    }
                } else {
                    // A missing record is reported as an error, never as a null transaction.
                    listener.onGetTransactionError("No existing transaction");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetTransactionError("No existing transaction");
            }
        });
    }

    /**
     * Get transactions of a user
     *
     * @param createdBy
     * @param listener
     */
    public static void getTransactions(String createdBy, final onGetTransactionListListener listener) {
        DatabaseReference transactionRef = ref.child("transactions");

        // The filter runs on the server: only records whose createdBy equals the given id are
        // returned.
        Query queryRef = transactionRef.orderByChild(createdByParameter).equalTo(createdBy);

        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotTransaction) {
                // No record at all for this creator is reported as an error. Records that exist
                // but do not pass the status filter below produce an empty list instead.
                if (dataSnapshotTransaction.getChildrenCount() > 0) {
                    final ArrayList<Transaction> transactions = new ArrayList<Transaction>();

                    Iterator dataIterator = dataSnapshotTransaction.getChildren().iterator();

                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();

                    // The loop is bounded by getChildrenCount and reads the raw iterator once per
                    // child. A child without a status value makes equals throw here.
                    for (int i = 0; i < dataSnapshotTransaction.getChildrenCount(); i++) {
                        DataSnapshot dataTransation = (DataSnapshot) dataIterator.next();

                        // Only records whose status id equals the id stored under "PE" in the
                        // status hash are kept.
                        if (dataTransation.child(statusParameter).getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {
                            listDataSnapshot.add(dataTransation);
                        }
                    }


                    // When no record passes the status filter, the else branch delivers the empty
                    // list instead of an error.
                    if (!listDataSnapshot.isEmpty()) {
                        for (int j = 0; j < listDataSnapshot.size(); j++) {
                            final DataSnapshot data = listDataSnapshot.get(j);

                            if (data.child(createdByParameter).getValue() != null) {

                                // The lookups run asynchronously, and callbacks may arrive in any
                                // order. The shared transactions list therefore follows callback
                                // order, not snapshot order.
                                UserController.getUser(data.child(createdByParameter).getValue(String.class), new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User user) {
                                        Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyNedeedParameter).getValue(String.class));
                                        Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyOfferedParameter).getValue(String.class));
                                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child(statusParameter).getValue(String.class));

                                        Transaction transaction = getTransactionFromDTO(new TransactionDTO(data, user, currencyNedeed, currencyOffered, status, data.child(geopointParameter).getValue(), data.child(initialGeopointParameter).getValue(), -1));

                                        transactions.add(transaction);

                                        // The list is delivered exactly once, when the last lookup
                                        // brings the count up to the number of filtered snapshots.
                                        // With 3 kept records, the third successful callback
                                        // delivers all three. If any lookup fails, an error is
                                        // sent and the count never reaches the target, so no list
                                        // follows.
                                        if (transactions.size() == listDataSnapshot.size()) {
                                            listener.onGetTransactionListEvent(transactions);
                                        }
                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        listener.onGetTransactionListError("No existing createdBy");
                                    }
                                });
                            }
                        }
                    } else {
                        listener.onGetTransactionListEvent(transactions);
                    }

                } else {
                    listener.onGetTransactionListError("No existing transaction");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetTransactionListError("No existing transaction");
            }
        });
    }

    /**
     * Get deals of a user
     *
     * @param createdBy
     * @param listener
     */
    public static void getDeals(String createdBy, final onGetTransactionEventListener listener) {
        DatabaseReference transactionRef = ref.child("transactions");

        // Same server-side filter as getTransactions, but a child listener stays attached. It
        // fires onChildAdded for every existing match and keeps reporting later changes. Nothing
        // in this class removes it.
        Query queryRef = transactionRef.orderByChild(createdByParameter).equalTo(createdBy);


        queryRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {

                    // A deal is announced only when its status is the one keyed "PE" and its key
                    // is not yet in the deals hash. This method only reads that hash; it never
                    // adds to it.
                    if (dataSnapshot.child(statusParameter).getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId()) && !ApplicationDataController.getInstance().getDealsHash().containsKey(dataSnapshot.getKey())) {
                        fillTransactionData(dataSnapshot, new onFillTransactionDataListener() {
                            @Override
                            public void onFillTransactionDataEvent(Transaction transaction) {
                                listener.onItemAdded(transaction);
                            }

                            @Override
                            public void onFillTransactionDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {

                    // When the status leaves "PE", the key is reported as deleted, but only if the
                    // deals hash holds it. When the status is "PE" and the key is unknown, the
                    // record is built and reported as added. A "PE" record already in the hash is
                    // ignored, so edits to a listed deal are not reported, and onItemChanged is
                    // never called here.
                    if (!dataSnapshot.child(statusParameter).getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {
                        if (ApplicationDataController.getInstance().getDealsHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else if (!ApplicationDataController.getInstance().getDealsHash().containsKey(dataSnapshot.getKey())) {
                        fillTransactionData(dataSnapshot, new onFillTransactionDataListener() {
                            @Override
                            public void onFillTransactionDataEvent(Transaction transaction) {
                                listener.onItemAdded(transaction);
                            }

                            @Override
                            public void onFillTransactionDataError(String error) {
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
                listener.onItemError("No existing Transaction");
            }
        });

    }

    /**
     * Build a transaction from a database snapshot once its creator is loaded
     *
     * @param data
     * @param listener
     */
    private static void fillTransactionData(final DataSnapshot data, final onFillTransactionDataListener listener) {
        // Used by getDeals. A snapshot without createdBy produces no callback, so the deal is
        // silently skipped.
        if (data.child(createdByParameter).getValue() != null) {
            UserController.getUser(data.child(createdByParameter).getValue(String.class), new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User createdBy) {
                    Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyNedeedParameter).getValue(String.class));
                    Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyOfferedParameter).getValue(String.class));
                    Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child(statusParameter).getValue(String.class));

                    Transaction transaction = getTransactionFromDTO(new TransactionDTO(data, createdBy, currencyNedeed, currencyOffered, status, data.child(geopointParameter).getValue(), data.child(initialGeopointParameter).getValue(), -1));
                    listener.onFillTransactionDataEvent(transaction);
                }

                @Override
                public void onGetUserError(String error) {
                    listener.onFillTransactionDataError("No existing createdBy");
                }
            });
        }
    }

    /**
     * Build a transaction from a JSON offer once its creator is loaded
     *
     * @param key
     * @param offer
     * @param listener
     */
    private static void fillTransactionJsonData(final String key, final JSONObject offer, final onFillTransactionDataListener listener) {
        try {
            // getString throws JSONException when createdBy is absent. The outer catch turns that
            // into an error on the listener, and no user lookup is started.
            UserController.getUser(offer.getString(createdByParameter), new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User createdBy) {
                    try {
                        Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(offer.getString(currencyNedeedParameter));
                        Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(offer.getString(currencyOfferedParameter));
                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(offer.getString(statusParameter));

                        Map<String, Double> geo = new HashMap<>();
                        Map<String, Double> initGeo = new HashMap<>();

                        try {
                            // A geopoint counts only when it is an object with numeric latitude
                            // and longitude. If either is missing, the whole map is dropped to
                            // null rather than kept half filled.
                            JSONObject location = offer.getJSONObject(geopointParameter);
                            geo.put("latitude", location.getDouble("latitude"));
                            geo.put("longitude", location.getDouble("longitude"));
                        } catch (JSONException e) {
                            geo = null;
                        }

                        try {
                            JSONObject location = offer.getJSONObject(initialGeopointParameter);
                            initGeo.put("latitude", location.getDouble("latitude"));
                            initGeo.put("longitude", location.getDouble("longitude"));
                        } catch (JSONException e) {
                            initGeo = null;
                        }

                        // A missing distance keeps the sentinel -1, which the DTO turns into its
                        // default of 0.
                        double distance = -1;
                        try {
                            distance = offer.getDouble("distance");
                        } catch (JSONException e) {
                        }

                        long createdAt = 0;

                        // Timestamps may arrive as numeric text or as numbers. For example, "1500"
                        // is parsed to 1500. Long.parseLong throws NumberFormatException on
                        // non-numeric text, and only JSONException is handled here. A missing key
                        // leaves 0, which getTransactionFromDTO treats as unset.
                        if (offer.has(createdAtParameter) && offer.get(createdAtParameter) instanceof String) {
                            createdAt = Long.parseLong(offer.getString(createdAtParameter));
                        } else if (offer.has(createdAtParameter)) {
                            createdAt = offer.getLong(createdAtParameter);
                        }


                        long updatedAt = 0;

                        if (offer.has(updatedAtParameter) && offer.get(updatedAtParameter) instanceof String) {
                            updatedAt = Long.parseLong(offer.getString(updatedAtParameter));
                        } else if (offer.has(updatedAtParameter)) {
                            updatedAt = offer.getLong(updatedAtParameter);
                        }

                        // This constructor takes no due date, so offers built from JSON never
                        // carry one.
                        Transaction transaction = getTransactionFromDTO(new TransactionDTO(key, createdBy, currencyNedeed, currencyOffered, status, createdAt, updatedAt, geo, initGeo, distance));
                        listener.onFillTransactionDataEvent(transaction);
                    } catch (JSONException e) {
                        // Any JSON error while reading the offer's fields ends with an error
                        // callback, so no transaction is built for that offer.
                        listener.onFillTransactionDataError(e.getMessage());
                    }

                }

                @Override
                public void onGetUserError(String error) {
                    listener.onFillTransactionDataError("No existing createdBy");
                }
            });
        } catch (JSONException e) {
            listener.onFillTransactionDataError(e.getMessage());
        }
    }

    /**
     * SearchOffers
     *
     * @param createdBy
     * @param listener
     */
    @Deprecated
    public static void searchOffers(String createdBy, final onGetTransactionListListener listener) {
        DatabaseReference transactionRef = ref.child("transactions");

        // The query is ordered but not filtered, so every transaction record is downloaded and
        // filtered on the client.
        Query queryRef = transactionRef.orderByChild(createdByParameter);


        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotTransaction) {
                if (dataSnapshotTransaction.getChildrenCount() > 0) {
                    final ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                    Iterator dataIterator = dataSnapshotTransaction.getChildren().iterator();

                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();

                    for (int i = 0; i < dataSnapshotTransaction.getChildrenCount(); i++) {
                        DataSnapshot dataTransation = (DataSnapshot) dataIterator.next();

                        // Kept records must have a creator, a creator different from the given id,
                        // and the status keyed "PE".
                        if (dataTransation.child(createdByParameter).getValue() != null && !dataTransation.child(createdByParameter).getValue(String.class).equals(createdBy) && dataTransation.child(statusParameter).getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {

                            listDataSnapshot.add(dataTransation);
                        }
                    }

                    if (!listDataSnapshot.isEmpty()) {
                        // Only the size of this list is used. Each creator without a country adds
                        // one entry, which lowers the completion target.
                        final ArrayList<String> notCountries = new ArrayList<>();
                        for (int j = 0; j < listDataSnapshot.size(); j++) {
                            final DataSnapshot data = listDataSnapshot.get(j);

                            if (data.child(createdByParameter).getValue() != null) {

                                UserController.getUser(data.child(createdByParameter).getValue(String.class), new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User createdBy) {
                                        if (createdBy.getCountry() == null) {
                                            notCountries.add("");
                                            if (transactions.size() == listDataSnapshot.size() - notCountries.size()) {
                                                listener.onGetTransactionListEvent(transactions);
                                            }
                                        } else {

                                            Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyNedeedParameter).getValue(String.class));
                                            Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyOfferedParameter).getValue(String.class));
                                            Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child(statusParameter).getValue(String.class));

                                            Transaction transaction = getTransactionFromDTO(new TransactionDTO(data, createdBy, currencyNedeed, currencyOffered, status, data.child(geopointParameter).getValue(), data.child(initialGeopointParameter).getValue(), -1));

                                            transactions.add(transaction);

                                            // Creators without a country are counted in
                                            // notCountries and never added, so each one lowers the
                                            // target by one. For example, 5 matches with 1
                                            // countryless creator deliver the list once 4
                                            // transactions are built. The check runs after every
                                            // lookup, countryless or not.
                                            if (transactions.size() == listDataSnapshot.size() - notCountries.size()) {
                                                listener.onGetTransactionListEvent(transactions);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        listener.onGetTransactionListError("No existing createdBy");
                                    }
                                });
                            }
                        }
                    } else {
                        // Records exist, but none match: the caller gets an empty list rather than
                        // an error.
                        listener.onGetTransactionListEvent(transactions);
                    }

                } else {
                    listener.onGetTransactionListError("No existing transaction");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetTransactionListError("No existing transaction");
            }
        });
    }

    /**
     * Find offers around a location through the API.
     *
     * @param createdBy
     * @param locationMapCheck
     * @param distance         Max distance to find offers
     * @param listener
     */
    public static void searchOffers(User createdBy, Location locationMapCheck, String distance, final onGetTransactionListListener listener) {

        // The API client is built from the application context of MainApp, so it does not depend
        // on any screen's lifetime.
        APIController api = new APIController(MainApp.getInstance().getApplicationContext());
        api.searchOffers(createdBy, locationMapCheck, distance, new APIController.SearchOffersListener() {
            @Override
            public void onSearchOffersEvent(JSONObject offers) {
                final ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                // A null response or one with no keys gives an immediate empty list.
                if (offers != null && offers.keys().hasNext()) {
                    Iterator<String> iterator = offers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            JSONObject offer = offers.getJSONObject(key);

                            if (key != "null") {
                                // Each key is one offer, and its entry is built asynchronously
                                // once its creator has loaded.
                                fillTransactionJsonData(key, offer, new onFillTransactionDataListener() {
                                    @Override
                                    public void onFillTransactionDataEvent(Transaction transaction) {
                                        transactions.add(transaction);
                                        // The target is the total number of keys in the response.
                                        // With 3 offers, the third successful build delivers the
                                        // list. A failed build sends an error instead, and the
                                        // list is then never delivered.
                                        if (transactions.size() == offers.length()) {
                                            listener.onGetTransactionListEvent(transactions);
                                        }
                                    }

                                    @Override
                                    public void onFillTransactionDataError(String error) {
                                        listener.onGetTransactionListError(error);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A malformed entry reports an error, but the loop goes on with the
                            // remaining keys, so the listener can receive several error calls.
                            listener.onGetTransactionListError(e.getMessage());
                        }
                    }
                } else {
                    listener.onGetTransactionListEvent(transactions);
                }
            }

            @Override
            public void onSearchOffersError(String error) {
                listener.onGetTransactionListError(error);
            }
        });
    }


    /**
     * Find offers by the transaction specific key
     *
     * @param transaction
     * @param listener
     */
    @Deprecated
    public static void searchSpecificOffers(final Transaction transaction, final onGetTransactionListListener listener) {
        DatabaseReference transactionRef = ref.child("transactions");

        // Like the deprecated searchOffers, this reads the whole transactions node and filters on
        // the client.
        Query queryRef = transactionRef.orderByChild(createdByParameter);


        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotTransaction) {
                if (dataSnapshotTransaction.getChildrenCount() > 0) {
                    final ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                    Iterator dataIterator = dataSnapshotTransaction.getChildren().iterator();

                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();

                    for (int i = 0; i < dataSnapshotTransaction.getChildrenCount(); i++) {
                        DataSnapshot dataTransation = (DataSnapshot) dataIterator.next();

                        if (!dataTransation.child(createdByParameter).getValue(String.class).equals(transaction.getCreatedBy().getId())) {
                            // Needed and offered are swapped relative to the stored key, so this
                            // matches counterpart offers. For a transaction with short name S that
                            // offers EUR and needs USD, the key is "S_USD_EUR". That matches
                            // stored records offering USD and needing EUR under the same status
                            // short name.
                            String specifiKey = transaction.getStatus().getShortName() + "_" + transaction.getCurrencyNeeded().getIso() + "_" + transaction.getCurrencyOffered().getIso();

                            // A record must also hold the status keyed "PE". A record without a
                            // status or specificKey child makes equals throw.
                            if (dataTransation.child(statusParameter).getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId()) && dataTransation.child(specificKeyParameter).getValue(String.class).equals(specifiKey)) {
                                listDataSnapshot.add(dataTransation);
                            }
                        }
                    }

                    if (!listDataSnapshot.isEmpty()) {
                        for (int j = 0; j < listDataSnapshot.size(); j++) {
                            final DataSnapshot data = listDataSnapshot.get(j);

                            if (data.child(createdByParameter).getValue() != null) {
                                UserController.getUser(data.child(createdByParameter).getValue(String.class), new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User createdBy) {
                                        Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyNedeedParameter).getValue(String.class));
                                        Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child(currencyOfferedParameter).getValue(String.class));
                                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child(statusParameter).getValue(String.class));

                                        // This local named transaction shadows the method
                                        // parameter inside the callback. The outer transaction is
                                        // not reachable under that name from here on.
                                        Transaction transaction = getTransactionFromDTO(new TransactionDTO(data, createdBy, currencyNedeed, currencyOffered, status, data.child(geopointParameter).getValue(), data.child(initialGeopointParameter).getValue(), -1));

                                        transactions.add(transaction);
                                        // The list is delivered once every kept snapshot has
                                        // built. It is in callback order, and a failed lookup
                                        // means no list.
                                        if (transactions.size() == listDataSnapshot.size()) {
                                            listener.onGetTransactionListEvent(transactions);
                                        }

                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        listener.onGetTransactionListError("No existing createdBy");
                                    }
                                });
                            }
                        }
                    } else {
                        listener.onGetTransactionListEvent(transactions);
                    }

                } else {
                    listener.onGetTransactionListError("No existing transaction");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetTransactionListError("No existing transaction");
            }
        });

    }


    /**
     * Get Transaction from DTO
     *
     * @param transactionDTO
     * @return
     */
    private static Transaction getTransactionFromDTO(TransactionDTO transactionDTO) {
        // Copies the DTO into a new Transaction. Timestamps equal to 0 are treated as absent and
        // leave the matching date unset.
        Transaction transaction = new Transaction();
        transaction.setId(transactionDTO.id);
        transaction.setCurrencyOffered(transactionDTO.currencyOffered);
        transaction.setCurrencyNeeded(transactionDTO.currencyNeeded);
        transaction.setCreatedBy(transactionDTO.createdBy);
        transaction.setStatus(transactionDTO.status);

        if (transactionDTO.dueDate != 0) {
            transaction.setDueDate(new Date(transactionDTO.dueDate));
        }

        if (transactionDTO.createdAt != 0) {
            transaction.setCreatedAt(new Date(transactionDTO.createdAt));
        }
        if (transactionDTO.updatedAt != 0) {
            transaction.setUpdatedAt(new Date(transactionDTO.updatedAt));
        }


        transaction.setGeopoint(transactionDTO.geopoint);
        transaction.setInitialGeopoint(transactionDTO.initGeopoint);

        // Convert meters to km
        if (transaction.getGeopoint() != null) {
            // Applied only when a geopoint exists. A DTO distance of 2500 becomes 2.5, and the
            // default 0 stays 0.0.
            double distance = transactionDTO.distance / 1000;
            transaction.setDistance(distance);
        }

        return transaction;
    }

    /**
     * Transaction Data Transfer
     */
    public static class TransactionDTO {
        private String id;
        private Currency currencyOffered;
        private Currency currencyNeeded;
        private User createdBy;
        private Status status;

        /**
         * Unchecked raw casts fill these maps, so the declared Double value type is not verified
         * at runtime.
         */
        private Map<String, Double> geopoint;
        private Map<String, Double> initGeopoint;
        /**
         * Left at 0 whenever the -1 sentinel is passed in.
         */
        private double distance;

        /**
         * A value of 0 marks a missing timestamp. Both constructors leave a field at 0 when there
         * is no value to parse.
         */
        private long createdAt = 0;
        private long updatedAt = 0;
        private long dueDate = 0;


        /**
         * @param dataUser
         * @param createdBy
         * @param currencyNedeed
         * @param currencyOffered
         * @param status
         * @param location
         * @param initLocation
         * @param distance
         */
        public TransactionDTO(DataSnapshot dataUser, User createdBy, Currency currencyNedeed, Currency currencyOffered, Status status, Object location, Object initLocation, double distance) {
            // The record id is the snapshot key, not a stored field.
            this.id = dataUser.getKey();
            this.currencyOffered = currencyOffered;
            this.currencyNeeded = currencyNedeed;
            this.createdBy = createdBy;
            this.status = status;

            // The cast is unchecked. A stored value that is not a map throws ClassCastException,
            // while a null leaves the field null.
            Map<String, Double> geo = (Map) location;
            if (geo != null) {
                this.geopoint = geo;
            }
            Map<String, Double> initGeo = (Map) initLocation;
            if (initGeo != null) {
                this.initGeopoint = initGeo;
            }

            // -1 is the "no distance" sentinel, because -1 is not greater than -1. Any value from
            // 0 upward is kept as given.
            if (distance > -1) {
                this.distance = distance;
            }

            // Each timestamp is read as numeric text or as a number. For example, "1500" becomes
            // 1500 through parseLong, and a stored 1500 is read directly as a long.
            if (dataUser.child(createdAtParameter).getValue(Object.class) != null) {
                if (dataUser.child(createdAtParameter).getValue() instanceof String) {
                    this.createdAt = Long.parseLong(dataUser.child(createdAtParameter).getValue(String.class));
                } else {
                    this.createdAt = dataUser.child(createdAtParameter).getValue(long.class);
                }
            }
            if (dataUser.child(updatedAtParameter).getValue(Object.class) != null) {
                if (dataUser.child(updatedAtParameter).getValue() instanceof String) {
                    this.updatedAt = Long.parseLong(dataUser.child(updatedAtParameter).getValue(String.class));
                } else {
                    this.updatedAt = dataUser.child(updatedAtParameter).getValue(long.class);
                }
            }

            // Only this snapshot-based constructor reads dueDate. The JSON constructor leaves it
            // at 0.
            if (dataUser.child(dueDateParameter).getValue(Object.class) != null) {
                if (dataUser.child(dueDateParameter).getValue() instanceof String) {
                    this.dueDate = Long.parseLong(dataUser.child(dueDateParameter).getValue(String.class));
                } else {
                    this.dueDate = dataUser.child(dueDateParameter).getValue(long.class);
                }
            }
        }

        /**
         * @param key
         * @param createdBy
         * @param currencyNedeed
         * @param currencyOffered
         * @param status
         * @param createdAt
         * @param updatedAt
         * @param location
         * @param initLocation
         * @param distance
         */
        public TransactionDTO(String key, User createdBy, Currency currencyNedeed, Currency currencyOffered, Status status, long createdAt, long updatedAt, Object location, Object initLocation, double distance) {
            // This constructor takes timestamps already parsed by its caller, and dueDate keeps
            // its default of 0.
            this.id = key;
            this.currencyOffered = currencyOffered;
            this.currencyNeeded = currencyNedeed;
            this.createdBy = createdBy;
            this.status = status;

            Map<String, Double> geo = (Map) location;
            if (geo != null) {
                this.geopoint = geo;
            }
            Map<String, Double> initGeo = (Map) initLocation;
            if (initGeo != null) {
                this.initGeopoint = initGeo;
            }

            if (distance > -1) {
                this.distance = distance;
            }

            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Private callback for the two fill helpers. Each call to them ends in at most one of these
     * methods: none when a snapshot has no creator.
     */
    private interface onFillTransactionDataListener {
        void onFillTransactionDataEvent(Transaction transaction);

        void onFillTransactionDataError(String error);
    }

    /**
     * Callbacks for getDeals, which calls onItemAdded, onItemDeleted and onItemError.
     */
    public interface onGetTransactionEventListener {
        void onItemAdded(Transaction transaction);

        void onItemChanged(Transaction transaction);

        void onItemError(String error);

        void onItemDeleted(String key);
    }

    /**
     * Result of single-record reads and writes. The error text describes the failed step, and the
     * update guard sends it empty.
     */
    public interface onGetTransactionListener {
        void onGetTransactionEvent(Transaction transaction);

        void onGetTransactionError(String error);
    }

    /**
     * Result of the list searches. An empty list means the search succeeded with no match, and
     * errors may arrive more than once per search.
     */
    public interface onGetTransactionListListener {
        void onGetTransactionListEvent(ArrayList<Transaction> transactions);

        void onGetTransactionListError(String error);
    }
}
