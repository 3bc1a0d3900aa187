/*
 * Reads and writes remittance records under the remittances node of a Firebase Realtime Database,
 * and turns raw snapshots or JSON from an API call into Remittance objects. Writers flatten a
 * Remittance into a map of ids and timestamps. Readers resolve those ids through the lookup tables
 * of ApplicationDataController, fetch the creator through UserController, pack everything into a
 * RemittanceDTO and convert it with getRemittanceFromDTO. All work is asynchronous: results arrive
 * only through the listener interfaces, and list readers count finished lookups to decide when to
 * report. The delete methods remove no node; they set its status to the status-table entry keyed
 * CA.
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
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemittanceController {
    /**
     * Root reference obtained once when the class loads and shared by every method; paths are
     * built from it either with child() or as slash-separated strings for updateChildren.
     */
    static final private DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    /**
     * Name of the top-level node that holds one child per remittance, keyed by the id that push()
     * generates.
     */
    private static final String TABLE_REMITTANCES = "remittances";

    /**
     * Writes a new remittance under a generated key, then reads it back through getRemittance, so
     * the listener receives a Remittance rebuilt from the stored ids rather than the object passed
     * in. The caller's Remittance must have a creator, status, both countries and both currencies
     * set, since each is dereferenced to get its id.
     */
    public static void create(final Remittance remittance, final onGetRemittanceListener listener) {
        final Map<String, Object> remittanceData = new HashMap<>();

        DatabaseReference remittanceRef = ref.child(TABLE_REMITTANCES);
        Date date = new Date();
        // createdAt and updatedAt take the same millisecond value from one Date, so a fresh record
        // starts with equal timestamps.
        remittanceData.put("createdAt", date.getTime());
        remittanceData.put("updatedAt", date.getTime());
        try {
            remittanceData.put("createdBy", remittance.getCreatedBy().getId());
        } catch (Exception e) {
            Log.d("Remittance", "create remittance null createdby " + remittanceData.toString() + "error: " + e.toString());
        }
        remittanceData.put("createdBy", remittance.getCreatedBy().getId());
        // Only ids are stored; readers map them back with the id-keyed tables getStatusIdHash,
        // getCountryHash and getCurrencyHash.
        remittanceData.put("status", remittance.getStatus().getId());
        remittanceData.put("countryNeeded", remittance.getCountryNeeded().getId());
        // The currency-needed id goes under the key currencyNedeed, and every reader in this class
        // looks it up under that same spelling, so the key must change everywhere at once or not
        // at all.
        remittanceData.put("currencyNedeed", remittance.getCurrencyNeeded().getId());
        remittanceData.put("countryOffered", remittance.getCountryOffered().getId());
        remittanceData.put("currencyOffered", remittance.getCurrencyOffered().getId());
        // specificKey joins the status short name, offered country ISO2, offered currency ISO,
        // needed country ISO2 and needed currency ISO with underscores; for example PE, US, USD,
        // MX and MXN give PE_US_USD_MX_MXN.
        remittanceData.put("specificKey", remittance.getStatus().getShortName() + "_" + remittance.getCountryOffered().getIsoCode2() + "_" + remittance.getCurrencyOffered().getIso() + "_" + remittance.getCountryNeeded().getIsoCode2() + "_" + remittance.getCurrencyNeeded().getIso());
        // Geopoints are written only when present, so readers must accept a record with no
        // geopoint or initialGeopoint.
        if (remittance.getGeopoint() != null) {
            remittanceData.put("geopoint", remittance.getGeopoint());
        }
        if (remittance.getInitialGeopoint() != null) {
            remittanceData.put("initialGeopoint", remittance.getInitialGeopoint());
        }
        // push() creates the key on the client, so the key is known before the write reaches the
        // server and can be passed straight to getRemittance.
        DatabaseReference newRemittance = remittanceRef.push();

        newRemittance.setValue(remittanceData);
        // The read starts right after setValue, without waiting for the write to complete.
        getRemittance(newRemittance.getKey(), listener);
    }

    /**
     * Replaces the stored remittance with values taken from the given object, then reads it back
     * when a listener is given. A remittance without a creator is not written; instead the
     * listener, if any, gets an error with an empty message.
     */
    public static void update(final Remittance remittance, final onGetRemittanceListener listener) {
        if (remittance.getCreatedBy() != null) {
            final Map<String, Object> remittanceData = new HashMap<>();
            // dueDate is set to the current time on every update.
            remittanceData.put("dueDate", (new Date().getTime()));
            // A missing createdAt is replaced by the current time, so the record still has a
            // creation time after the overwrite.
            if (remittance.getCreatedAt() != null) {
                remittanceData.put("createdAt", remittance.getCreatedAt().getTime());
            } else {
                remittanceData.put("createdAt", (new Date().getTime()));
            }

            remittanceData.put("updatedAt", (new Date().getTime()));
            remittanceData.put("createdBy", remittance.getCreatedBy().getId());
            remittanceData.put("status", remittance.getStatus().getId());
            remittanceData.put("countryNeeded", remittance.getCountryNeeded().getId());
            remittanceData.put("currencyNedeed", remittance.getCurrencyNeeded().getId());
            remittanceData.put("countryOffered", remittance.getCountryOffered().getId());
            remittanceData.put("currencyOffered", remittance.getCurrencyOffered().getId());
            remittanceData.put("specificKey", remittance.getStatus().getShortName() + "_" + remittance.getCountryOffered().getIsoCode2() + "_" + remittance.getCurrencyOffered().getIso() + "_" + remittance.getCountryNeeded().getIsoCode2() + "_" + remittance.getCurrencyNeeded().getIso());
            if (remittance.getGeopoint() != null) {
                remittanceData.put("geopoint", remittance.getGeopoint());
            }
            if (remittance.getInitialGeopoint() != null) {
                remittanceData.put("initialGeopoint", remittance.getInitialGeopoint());
            }
            // updateChildren with a path to the remittance node replaces that whole node with the
            // map, so any stored field not put above is removed.
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/" + TABLE_REMITTANCES + "/" + remittance.getId(), remittanceData);
            ref.updateChildren(childUpdates);
            // The listener is optional here; with null the update reports nothing back.
            if (listener != null) {
                getRemittance(remittance.getId(), listener);
            }
        } else {
            Log.e("Remittance update", "Created by is null");
            if (listener != null) {
                listener.onGetRemittanceError("");
            }
        }
    }

    /**
     * Marks a remittance cancelled by writing only its status and updatedAt child paths, so every
     * other stored field stays untouched, then reads the record back for the listener.
     */
    public static void delete(Remittance remittance, final onGetRemittanceListener listener) {
        final Map<String, Object> transactionData = new HashMap<>();
        // The status table must hold an entry under CA; otherwise get returns null and getId()
        // throws before anything is written.
        transactionData.put("status", ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        transactionData.put("updatedAt", (new Date().getTime()));
        Map<String, Object> childUpdates = new HashMap<>();
        // Two child paths in one updateChildren call are applied together and touch only those two
        // fields, unlike a single map at the node path, which would replace the node.
        childUpdates.put("/" + TABLE_REMITTANCES + "/" + remittance.getId() + "/status", transactionData.get("status"));
        childUpdates.put("/" + TABLE_REMITTANCES + "/" + remittance.getId() + "/updatedAt", transactionData.get("updatedAt"));
        ref.updateChildren(childUpdates);
        getRemittance(remittance.getId(), listener);
    }

    /**
     * Cancels a remittance by rewriting its whole node as update does, but with the status forced
     * to the CA entry; nothing is reported back to a caller.
     */
    public static void delete(final Remittance remittance) {

        final Map<String, Object> transactionData = new HashMap<>();
        transactionData.put("dueDate", (new Date().getTime()));
        // Unlike update, this method does not fill in a missing createdAt, so the rewritten node
        // then has no createdAt and readers leave the creation date unset.
        if (remittance.getCreatedAt() != null) {
            transactionData.put("createdAt", remittance.getCreatedAt().getTime());
        }

        transactionData.put("updatedAt", (new Date().getTime()));
        transactionData.put("createdBy", remittance.getCreatedBy().getId());
        transactionData.put("status", ApplicationDataController.getInstance().getStatusHash().get("CA").getId());
        transactionData.put("countryNeeded", remittance.getCountryNeeded().getId());
        transactionData.put("countryOffered", remittance.getCountryOffered().getId());
        transactionData.put("currencyNedeed", remittance.getCurrencyNeeded().getId());
        transactionData.put("currencyOffered", remittance.getCurrencyOffered().getId());
        transactionData.put("specificKey", remittance.getStatus().getShortName() + "_" + remittance.getCurrencyOffered().getIso() + "_" + remittance.getCurrencyNeeded().getIso());
        if (remittance.getGeopoint() != null) {
            transactionData.put("geopoint", remittance.getGeopoint());
        }
        if (remittance.getInitialGeopoint() != null) {
            transactionData.put("initialGeopoint", remittance.getInitialGeopoint());
        }
        Map<String, Object> childUpdates = new HashMap<>();
        // The path points at the node itself, so the node is replaced by this map.
        childUpdates.put("/" + TABLE_REMITTANCES + "/" + remittance.getId(), transactionData);
        ref.updateChildren(childUpdates);

    }

    /**
     * Reads one remittance once and, after its creator is loaded through UserController, hands the
     * rebuilt Remittance to the listener. An absent node and a cancelled read both report "No
     * existing remittance"; a failed creator lookup reports "No existing createdBy".
     */
    public static void getRemittance(final String remittanceId, final onGetRemittanceListener listener) {
        final DatabaseReference remittanceRef = ref.child(TABLE_REMITTANCES).child(remittanceId);
        // orderByKey does not change which data is read; the snapshot is still the single
        // remittance node at remittanceId.
        Query queryRef = remittanceRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotRemittance) {
                // getChildrenCount is zero when the node does not exist, which is how a missing id
                // is detected.
                if (dataSnapshotRemittance.getChildrenCount() > 0) {
                    if (dataSnapshotRemittance.child("createdBy").getValue() != null) {
                        UserController.getUser(dataSnapshotRemittance.child("createdBy").getValue(String.class), new UserController.onGetUserListener() {
                            @Override
                            public void onGetUserEvent(User createdBy) {
                                // The table lookups run inside the user callback, so the shared
                                // tables are read when the creator arrives; an id missing from a
                                // table leaves that field of the Remittance null.
                                Country countryNedeed = ApplicationDataController.getInstance().getCountryHash().get(dataSnapshotRemittance.child("countryNeeded").getValue(String.class));
                                Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(dataSnapshotRemittance.child("currencyNedeed").getValue(String.class));
                                Country countryOffered = ApplicationDataController.getInstance().getCountryHash().get(dataSnapshotRemittance.child("countryOffered").getValue(String.class));
                                Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(dataSnapshotRemittance.child("currencyOffered").getValue(String.class));
                                Status status = ApplicationDataController.getInstance().getStatusIdHash().get(dataSnapshotRemittance.child("status").getValue(String.class));
                                // A distance of -1 marks distance as absent; the DTO then keeps
                                // its default of 0.
                                Remittance remittance = RemittanceController.getRemittanceFromDTO(new RemittanceDTO(dataSnapshotRemittance, createdBy, countryNedeed, currencyNedeed, countryOffered, currencyOffered, status, dataSnapshotRemittance.child("geopoint").getValue(), dataSnapshotRemittance.child("initialGeopoint").getValue(), -1));
                                listener.onGetRemittanceEvent(remittance);
                            }

                            @Override
                            public void onGetUserError(String error) {
                                listener.onGetRemittanceError("No existing createdBy");
                            }
                        });
                    }
                } else {
                    listener.onGetRemittanceError("No existing remittance");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetRemittanceError("No existing remittance");
            }
        });
    }

    /**
     * Reads once every remittance whose createdBy equals the given id, keeps only those whose
     * status id matches the status-table entry keyed PE, and delivers them as one list after each
     * creator has been loaded. When nothing passes the status filter the listener gets an empty
     * list; when the creator has no remittances at all it gets an error.
     */
    public static void getRemittances(final String createdBy, final onGetRemittanceListListener listener) {
        // orderByChild combined with equalTo makes the database return only children whose
        // createdBy equals the given id.
        Query queryRef = ref.child(TABLE_REMITTANCES).orderByChild("createdBy").equalTo(createdBy);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotRemittance) {
                if (dataSnapshotRemittance.getChildrenCount() > 0) {
                    // Declared final so every user callback below appends to this same list.
                    final ArrayList<Remittance> remittances = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshotRemittance.getChildren().iterator();
                    // Matching snapshots are gathered first, so their total is known before any
                    // user lookup finishes and can serve as the completion target.
                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();
                    // The loop runs getChildrenCount times over the children iterator, so each
                    // child is visited exactly once.
                    for (int i = 0; i < dataSnapshotRemittance.getChildrenCount(); i++) {
                        DataSnapshot dataRemittance = index.next();
                        if (dataRemittance.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {
                            listDataSnapshot.add(dataRemittance);
                        }
                    }
                    if (!listDataSnapshot.isEmpty()) {
                        // One user lookup starts per kept snapshot. The lookups may finish in any
                        // order, so the list follows completion order, not query order.
                        for (int i = 0; i < listDataSnapshot.size(); i++) {
                            final DataSnapshot data = listDataSnapshot.get(i);
                            if (data.child("createdBy").getValue() != null) {
                                UserController.getUser(data.child("createdBy").getValue(String.class), new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User createdBy) {
                                        Country countryNedeed = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryNeeded").getValue(String.class));
                                        Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyNedeed").getValue(String.class));
                                        Country countryOffered = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryOffered").getValue(String.class));
                                        Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyOffered").getValue(String.class));
                                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                                        Remittance remittance = RemittanceController.getRemittanceFromDTO(new RemittanceDTO(data, createdBy, countryNedeed, currencyNedeed, countryOffered, currencyOffered, status, data.child("geopoint").getValue(), data.child("initialGeopoint").getValue(), -1));
                                        // With 3 kept snapshots, for example, the third successful
                                        // lookup, whichever one it is, triggers delivery.
                                        remittances.add(remittance);
                                        // Report once every pending remittance has been resolved
                                        if (remittances.size() == listDataSnapshot.size()) {
                                            listener.onGetRemittanceListEvent(remittances);
                                        }
                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        // Each failed lookup reports its own error, so the
                                        // listener may receive several.
                                        listener.onGetRemittanceListError("No existing createdBy");
                                    }
                                });
                            }
                        }
                    } else {
                        // Remittances exist for this creator but none has the PE status: deliver
                        // the empty list rather than an error.
                        listener.onGetRemittanceListEvent(remittances);
                    }
                } else {
                    listener.onGetRemittanceListError("No existing remittance");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetRemittanceListError("No existing remittance");
            }
        });
    }

    /**
     * Keeps a child listener on the creator's remittances so the caller can maintain a live set of
     * pending ones. It reports entries that join or leave that set, using
     * ApplicationDataController's remittance table as the record of what the caller already holds.
     * The listener stays attached after this method returns, because nothing here removes it.
     */
    public static void getRemittances(final String createdBy, final onGetRemittanceEventListener listener) {
        Query queryRef = ref.child(TABLE_REMITTANCES).orderByChild("createdBy").equalTo(createdBy);
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // onChildAdded fires once for each existing match when the listener attaches, and
                // again for each later match.
                if (dataSnapshot.getChildrenCount() > 0) {
                    // A remittance already in the remittance table is skipped, so it is not
                    // reported as added a second time.
                    if (dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId()) && !ApplicationDataController.getInstance().getRemittancesHash().containsKey(dataSnapshot.getKey())) {
                        fillRemittanceData(dataSnapshot, new onFillRemittanceDataListener() {
                            @Override
                            public void onFillRemittanceDataEvent(Remittance remittance) {
                                listener.onItemAdded(remittance);
                            }

                            @Override
                            public void onFillRemittanceDataError(String error) {
                                listener.onItemError(error);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // A known remittance whose status is no longer PE is reported as deleted by
                    // its key. One whose status is PE and that is not yet known is built and
                    // reported as added, as in onChildAdded.
                    if (!dataSnapshot.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {
                        if (ApplicationDataController.getInstance().getRemittancesHash().containsKey(dataSnapshot.getKey())) {
                            listener.onItemDeleted(dataSnapshot.getKey());
                        }
                    } else {
                        if (!ApplicationDataController.getInstance().getRemittancesHash().containsKey(dataSnapshot.getKey())) {
                            fillRemittanceData(dataSnapshot, new onFillRemittanceDataListener() {
                                @Override
                                public void onFillRemittanceDataEvent(Remittance remittance) {
                                    listener.onItemAdded(remittance);
                                }

                                @Override
                                public void onFillRemittanceDataError(String error) {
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
                // A cancelled listener, for example one refused by security rules, ends with a
                // single onItemError.
                listener.onItemError("No existing Remittance");
            }
        });
    }

    /**
     * Builds one Remittance from a snapshot once its creator is loaded and reports it through the
     * private fill listener; this is the builder the live child listener uses.
     */
    private static void fillRemittanceData(final DataSnapshot data, final onFillRemittanceDataListener listener) {
        // Only snapshots that carry createdBy start a user lookup.
        if (data.child("createdBy").getValue() != null) {
            UserController.getUser(data.child("createdBy").getValue(String.class), new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User createdBy) {
                    Country countryNedeed = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryNeeded").getValue(String.class));
                    Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyNedeed").getValue(String.class));
                    Country countryOffered = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryOffered").getValue(String.class));
                    Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyOffered").getValue(String.class));
                    Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                    Remittance remittance = RemittanceController.getRemittanceFromDTO(new RemittanceDTO(data, createdBy, countryNedeed, currencyNedeed, countryOffered, currencyOffered, status, data.child("geopoint").getValue(), data.child("initialGeopoint").getValue(), -1));
                    listener.onFillRemittanceDataEvent(remittance);
                }

                @Override
                public void onGetUserError(String error) {
                    listener.onFillRemittanceDataError("No existing createdBy");
                }
            });
        }
    }

    /**
     * Builds one Remittance from a JSON object returned by the search API, using the given key as
     * its id. Unlike the snapshot path, it reads distance and both geopoints from the JSON and
     * passes the timestamps to the DTO already parsed.
     */
    private static void fillRemittanceJsonData(final String key, final JSONObject remittance, final onFillRemittanceDataListener listener) {
        // The outer catch covers only a missing createdBy, which fails before any user lookup
        // starts.
        try {
            UserController.getUser(remittance.getString("createdBy"), new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User createdBy) {

                    try {

                        Country countryNedeed = ApplicationDataController.getInstance().getCountryHash().get(remittance.getString("countryNeeded"));
                        Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(remittance.getString("currencyNedeed"));
                        Country countryOffered = ApplicationDataController.getInstance().getCountryHash().get(remittance.getString("countryOffered"));
                        Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(remittance.getString("currencyOffered"));
                        Status status = ApplicationDataController.getInstance().getStatusIdHash().get(remittance.getString("status"));
                        // Each geopoint becomes a latitude/longitude map, or null when the object
                        // or either coordinate is missing, so a half-filled location is dropped as
                        // a whole.
                        Map<String, Double> geo = new HashMap<>();
                        Map<String, Double> initGeo = new HashMap<>();
                        try {
                            JSONObject location = remittance.getJSONObject("geopoint");
                            geo.put("latitude", location.getDouble("latitude"));
                            geo.put("longitude", location.getDouble("longitude"));
                        } catch (JSONException e) {
                            geo = null;
                        }

                        try {
                            JSONObject location = remittance.getJSONObject("initialGeopoint");
                            initGeo.put("latitude", location.getDouble("latitude"));
                            initGeo.put("longitude", location.getDouble("longitude"));
                        } catch (JSONException e) {
                            initGeo = null;
                        }
                        // The value stays -1 when distance is absent; the DTO treats -1 as missing
                        // and keeps 0.
                        double distance = -1d;
                        try {
                            distance = remittance.getDouble("distance");
                        } catch (JSONException e) {

                        }
                        // Timestamps may arrive either as strings or as numbers
                        long createdAt, updatedAt;
                        // For example, a createdAt of "12345" is parsed to 12345L, while a numeric
                        // 12345 is read directly. A missing field throws JSONException and ends in
                        // onFillRemittanceDataError.
                        if (remittance.get("createdAt") instanceof String) {
                            createdAt = Long.parseLong(remittance.getString("createdAt"));
                        } else {
                            createdAt = remittance.getLong("createdAt");
                        }
                        if (remittance.get("updatedAt") instanceof String) {
                            updatedAt = Long.parseLong(remittance.getString("updatedAt"));
                        } else {
                            updatedAt = remittance.getLong("updatedAt");
                        }
                        // This constructor takes no dueDate, so the DTO's dueDate stays 0 and the
                        // Remittance gets no due date.
                        listener.onFillRemittanceDataEvent(RemittanceController.getRemittanceFromDTO(new RemittanceDTO(key, createdBy, countryNedeed, currencyNedeed, countryOffered, currencyOffered, status, createdAt, updatedAt, geo, initGeo, distance)));
                    } catch (JSONException e) {
                        listener.onFillRemittanceDataError(e.getMessage());
                    }
                }

                @Override
                public void onGetUserError(String error) {
                    listener.onFillRemittanceDataError("No existing createdBy");
                }
            });
        } catch (JSONException e) {
            listener.onFillRemittanceDataError(e.getMessage());
        }

    }

    /**
     * Scans every remittance ordered by createdAt, keeps the pending ones created by someone other
     * than createdBy, then resolves each creator. Remittances whose creator has no country are
     * left out of the result.
     */
    @Deprecated
    public static void searchRemittancesByFirebase(final String createdBy, final onGetRemittanceListListener listener) {
        Query queryRef = ref.child(TABLE_REMITTANCES).orderByChild("createdAt");
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotRemittance) {
                if (dataSnapshotRemittance.getChildrenCount() > 0) {
                    final ArrayList<Remittance> remittances = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshotRemittance.getChildren().iterator();
                    ArrayList<DataSnapshot> listDataSnapshot = new ArrayList<>();
                    for (int i = 0; i < dataSnapshotRemittance.getChildrenCount(); i++) {
                        DataSnapshot dataRemittance = index.next();
                        // A snapshot is kept only when it has a creator, that creator is not the
                        // given user, and its status id equals the PE entry.
                        if (dataRemittance.child("createdBy").getValue() != null && !dataRemittance.child("createdBy").getValue(String.class).equals(createdBy) && dataRemittance.child("status").getValue(String.class).equals(ApplicationDataController.getInstance().getStatusHash().get("PE").getId())) {
                            listDataSnapshot.add(dataRemittance);
                        }
                    }
                    if (!listDataSnapshot.isEmpty()) {
                        // Creators without a country are skipped but still counted towards completion
                        final ArrayList<String> notCountries = new ArrayList<>();
                        for (int i = 0; i < listDataSnapshot.size(); i++) {
                            final DataSnapshot data = listDataSnapshot.get(i);
                            if (data.child("createdBy").getValue() != null) {
                                UserController.getUser(data.child("createdBy").getValue(String.class), new UserController.onGetUserListener() {
                                    @Override
                                    public void onGetUserEvent(User createdBy) {
                                        if (createdBy.getCountry() == null) {
                                            notCountries.add("");
                                            // Example: with 4 kept snapshots and one creator
                                            // without a country, notCountries grows to 1 and the
                                            // list is delivered once 3 remittances have been
                                            // added; whichever callback runs last re-checks the
                                            // sum.
                                            if (remittances.size() == listDataSnapshot.size() - notCountries.size()) {
                                                listener.onGetRemittanceListEvent(remittances);
                                            }
                                        } else {
                                            Country countryNedeed = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryNeeded").getValue(String.class));
                                            Currency currencyNedeed = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyNedeed").getValue(String.class));
                                            Country countryOffered = ApplicationDataController.getInstance().getCountryHash().get(data.child("countryOffered").getValue(String.class));
                                            Currency currencyOffered = ApplicationDataController.getInstance().getCurrencyHash().get(data.child("currencyOffered").getValue(String.class));
                                            Status status = ApplicationDataController.getInstance().getStatusIdHash().get(data.child("status").getValue(String.class));
                                            Remittance remittance = RemittanceController.getRemittanceFromDTO(new RemittanceDTO(data, createdBy, countryNedeed, currencyNedeed, countryOffered, currencyOffered, status, data.child("geopoint").getValue(), data.child("initialGeopoint").getValue(), -1));
                                            remittances.add(remittance);
                                            if (remittances.size() == listDataSnapshot.size() - notCountries.size()) {
                                                listener.onGetRemittanceListEvent(remittances);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onGetUserError(String error) {
                                        listener.onGetRemittanceListError("No existing createdBy");
                                    }
                                });
                            }
                        }
                    } else {
                        // Nothing passed the filters: the listener gets an empty list, not an
                        // error.
                        listener.onGetRemittanceListEvent(remittances);
                    }
                } else {
                    listener.onGetRemittanceListError("No existing remittance");
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                listener.onGetRemittanceListError("No existing remittance");
            }
        });
    }

    /**
     * Delegates the search to APIController and converts each entry of the JSON response, which is
     * keyed by remittance id, into a Remittance through fillRemittanceJsonData. The list is
     * delivered when its size reaches the response's key count; a null or empty response yields an
     * empty list at once.
     */
    public static void searchRemittances(final String createdBy, final onGetRemittanceListListener listener) {
        // A new APIController is built for each call from the application context held by MainApp.
        final APIController apiController = new APIController(MainApp.getInstance().getApplicationContext());
        apiController.searchRemittances(createdBy, new APIController.SearchRemittancesListener() {
            @Override
            public void onSearchRemittancesEvent(final JSONObject remittancesResponse) {
                // Shared by every conversion callback, which appends to it as results arrive.
                final ArrayList<Remittance> remittances = new ArrayList<>();
                if (remittancesResponse != null && remittancesResponse.keys().hasNext()) {
                    Iterator<String> keys = remittancesResponse.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        try {
                            // An entry that is not a JSON object throws here and reports an error,
                            // and the loop goes on with the next key.
                            JSONObject rem = remittancesResponse.getJSONObject(key);
                            RemittanceController.fillRemittanceJsonData(key, rem, new onFillRemittanceDataListener() {
                                @Override
                                public void onFillRemittanceDataEvent(Remittance remittance) {
                                    remittances.add(remittance);
                                    // length() counts every top-level key, so with 5 keys the
                                    // fifth successful conversion triggers delivery.
                                    if (remittances.size() == remittancesResponse.length()) {
                                        listener.onGetRemittanceListEvent(remittances);
                                    }
                                }

                                @Override
                                public void onFillRemittanceDataError(String error) {
                                    listener.onGetRemittanceListError(error);
                                }
                            });

                        } catch (JSONException e) {
                            listener.onGetRemittanceListError(e.getMessage());
                        }
                    }
                } else {
                    listener.onGetRemittanceListEvent(remittances);
                }
            }

            @Override
            public void onSearchRemittancesError(String error) {
                // API failures pass their message straight through to the list listener.
                listener.onGetRemittanceListError(error);
            }
        });

    }

    /**
     * Copies a DTO into a new Remittance. Timestamps equal to 0 are treated as absent and leave
     * the matching Date unset.
     */
    private static Remittance getRemittanceFromDTO(RemittanceController.RemittanceDTO remittanceDTO) {
        Remittance remittance = new Remittance();
        remittance.setId(remittanceDTO.id);
        remittance.setCountryOffered(remittanceDTO.countryOffered);
        remittance.setCurrencyOffered(remittanceDTO.currencyOffered);
        remittance.setCountryNeeded(remittanceDTO.countryNeeded);
        remittance.setCurrencyNeeded(remittanceDTO.currencyNeeded);
        remittance.setCreatedBy(remittanceDTO.createdBy);
        remittance.setStatus(remittanceDTO.status);
        if (remittanceDTO.dueDate != 0L)
            remittance.setDueDate(new Date(remittanceDTO.dueDate));
        if (remittanceDTO.createdAt != 0L)
            remittance.setCreatedAt(new Date(remittanceDTO.createdAt));
        if (remittanceDTO.updatedAt != 0L)
            remittance.setUpdatedAt(new Date(remittanceDTO.updatedAt));
        remittance.setGeopoint(remittanceDTO.geopoint);
        remittance.setInitialGeopoint(remittanceDTO.initGeopoint);
        // Distance is set only when a geopoint exists. For example, 2500 becomes 2.5, and a DTO
        // that never received a distance gives 0.0.
        if (remittance.getGeopoint() != null) {
            // Distance is received in meters and stored in kilometers
            double distance = remittanceDTO.distance / 1000;
            remittance.setDistance(distance);
        }
        return remittance;
    }

    /**
     * Reports the result of building a single remittance to the private fill helpers.
     */
    private interface onFillRemittanceDataListener {
        void onFillRemittanceDataEvent(Remittance remittance);

        void onFillRemittanceDataError(String error);
    }

    /**
     * Result of a single-remittance operation; create, update, the listener form of delete, and
     * getRemittance report through it.
     */
    public interface onGetRemittanceListener {
        void onGetRemittanceEvent(Remittance remittance);

        void onGetRemittanceError(String error);
    }

    /**
     * Result of a list read; the whole list arrives in one call.
     */
    public interface onGetRemittanceListListener {
        void onGetRemittanceListEvent(ArrayList<Remittance> remittances);

        void onGetRemittanceListError(String error);
    }

    /**
     * Events for a live set of pending remittances; deletions identify the item by its remittance
     * key.
     */
    public interface onGetRemittanceEventListener {
        void onItemAdded(Remittance remittances);

        void onItemError(String error);

        void onItemChanged(Remittance remittance);

        void onItemDeleted(String remittanceId);
    }

    /**
     * Carries the parts of one remittance from the readers to getRemittanceFromDTO. Numeric fields
     * left unset stay 0, and object fields left unset stay null.
     */
    public static class RemittanceDTO {
        private String id;
        private Country countryOffered;
        private Currency currencyOffered;
        private Country countryNeeded;
        private Currency currencyNeeded;
        private User createdBy;
        private Status status;
        private Map<String, Double> geopoint;
        private Map<String, Double> initGeopoint;
        private double distance;
        private long createdAt;
        private long updatedAt;
        private long dueDate;

        /**
         * Used for API results: the timestamps arrive already parsed, and no dueDate is set.
         */
        public RemittanceDTO(String key, User createdBy, Country countryNeeded, Currency currencyNedeed, Country countryOffered, Currency currencyOffered, Status status, long createdAt, long updatedAt, Object location, Object initLocation, double distance) {
            id = key;
            this.countryOffered = countryOffered;
            this.currencyOffered = currencyOffered;
            this.countryNeeded = countryNeeded;
            this.currencyNeeded = currencyNedeed;
            this.createdBy = createdBy;
            this.status = status;

            // Unchecked casts: a non-null location must be a Map, or a ClassCastException is
            // thrown here.
            Map<String, Double> geo = (Map<String, Double>) location;
            if (geo != null) geopoint = geo;
            Map<String, Double> initGeo = (Map<String, Double>) initLocation;
            if (initGeo != null) initGeopoint = initGeo;
            // -1 is the marker for no distance; the field then keeps its default of 0.0.
            if (distance > -1) this.distance = distance;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Used for database snapshots: the id is the snapshot key, and createdAt, updatedAt and
         * dueDate are read from its children, each stored either as a numeric string or as a
         * number.
         */
        public RemittanceDTO(DataSnapshot dataUser, User createdBy, Country countryNeeded, Currency currencyNedeed, Country countryOffered, Currency currencyOffered, Status status, Object location, Object initLocation, double distance) {
            id = dataUser.getKey();
            this.countryOffered = countryOffered;
            this.currencyOffered = currencyOffered;
            this.countryNeeded = countryNeeded;
            this.currencyNeeded = currencyNedeed;
            this.createdBy = createdBy;
            this.status = status;

            Map<String, Double> geo = (Map<String, Double>) location;
            if (geo != null) geopoint = geo;
            Map<String, Double> initGeo = (Map<String, Double>) initLocation;
            if (initGeo != null) initGeopoint = initGeo;
            if (distance > -1) this.distance = distance;
            // A missing field leaves the timestamp at 0, which getRemittanceFromDTO reads as
            // absent.
            if (dataUser.child("createdAt").getValue(Object.class) != null) {
                if (dataUser.child("createdAt").getValue() instanceof String) {
                    createdAt = Long.parseLong(dataUser.child("createdAt").getValue(String.class));
                } else {
                    createdAt = dataUser.child("createdAt").getValue(long.class);
                }
            }
            if (dataUser.child("updatedAt").getValue(Object.class) != null) {
                if (dataUser.child("updatedAt").getValue() instanceof String) {
                    updatedAt = Long.parseLong(dataUser.child("updatedAt").getValue(String.class));
                } else {
                    updatedAt = dataUser.child("updatedAt").getValue(long.class);
                }
            }
            if (dataUser.child("dueDate").getValue(Object.class) != null) {
                if (dataUser.child("dueDate").getValue() instanceof String) {
                    dueDate = Long.parseLong(dataUser.child("dueDate").getValue(String.class));
                } else {
                    dueDate = dataUser.child("dueDate").getValue(long.class);
                }
            }
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
