/*
 * Copies the Parse "Status" table into the Firebase "status" node. The Parse query runs in the
 * background, and its callback builds Status objects and hands them to the listener defined in
 * loadStatusFromParseToFirebase. That listener clears the node and pushes one child per status.
 * Each push key is also written to relationId under the row's Parse objectId, which is where
 * LoadDataRequestController looks up a request's status, so this copy must finish before requests
 * are loaded.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenmelor.app.model.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadDataStatusController {

    /**
     * Root reference of the default database, shared by every method here.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Asynchronous: returns before the query completes, and failures are only logged, leaving the
     * "status" node unchanged.
     */
    public static void loadStatusFromParseToFirebase() {
        loadStatusFromParse(new onGetStatusListListener() {
            @Override
            public void onGetStatusListEvent(ArrayList<Status> statuses) {
                // Only a non-empty list reaches the writer, so the node is never cleared without
                // replacement rows.
                if (!statuses.isEmpty()) {
                    Log.d("SatausParse", "onGetStatusListEvent: size list status" + statuses.size());
                    loadStatusesToFirebase(statuses);
                }
            }

            @Override
            public void onGetStatusListError(String error) {
                Log.d("CurrencyParse", "onGetCurrencyListEvent: error" + error);
            }
        });
    }

    private static void loadStatusesToFirebase(ArrayList<Status> statuses) {
        DatabaseReference statusRef = ref.child("status");
        DatabaseReference relationRef = ref.child("relationId");
        // Issued ahead of the pushes. A single client's writes are applied in order, so the clear
        // does not touch the children added in the loop.
        statusRef.removeValue();

        for (Status status : statuses) {
            Map<String, Object> statusData = new HashMap<>();
            statusData.put("id", status.getId());
            statusData.put("shortName", status.getShortName());
            statusData.put("name", status.getName());
            // Dates are written as epoch milliseconds, since the database has no Date type. A
            // Status without either date throws NullPointerException here.
            statusData.put("updatedAt", status.getUpdatedAt().getTime());
            statusData.put("createdAt", status.getCreatedAt().getTime());

            // push() makes the unique key on the client, so getKey() below already has it.
            DatabaseReference newStatus = statusRef.push();
            newStatus.setValue(statusData);

            Map<String, String> firebase = new HashMap<>();
            firebase.put("idFirebase", newStatus.getKey());

            // For objectId "s1" pushed as "k1" this writes relationId/s1 = {idFirebase: "k1"}. The
            // Request loader reads that "k1" and passes it to StatusController.getStatus.
            DatabaseReference newRelation = relationRef.child(status.getId());
            newRelation.setValue(firebase);

        }
    }

    /**
     * Reports through listener once: with the list when rows exist, with a fixed message when none
     * match, or with the Parse error text.
     */
    private static void loadStatusFromParse(final onGetStatusListListener listener) {
        final ArrayList<Status> statues = new ArrayList<Status>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Status");
        //Limit de number of elements returned
        query.setLimit(500);
        //Consult
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> matchList, com.parse.ParseException e) {
                if (e == null) {
                    if (matchList.size() > 0) {
                        for (ParseObject statusParse : matchList) {

                            Status status = new Status();
                            status.setId(statusParse.getObjectId());
                            // A missing field stays unset instead of becoming the text "null". A
                            // present value is kept as its toString().
                            if (statusParse.get("shortName") != null) {
                                status.setShortName(statusParse.get("shortName").toString());
                            }
                            if (statusParse.get("name") != null) {
                                status.setName(statusParse.get("name").toString());
                            }

                            // Parse sets both timestamps on saved objects, and
                            // loadStatusesToFirebase reads them without a null check.
                            status.setCreatedAt(statusParse.getCreatedAt());
                            status.setUpdatedAt(statusParse.getUpdatedAt());
                            statues.add(status);

                        }
                        listener.onGetStatusListEvent(statues);
                    } else {
                        listener.onGetStatusListError("Error cargando datos de status de parse");
                    }
                } else {
                    listener.onGetStatusListError(e.getMessage());
                }
            }
        });
    }


    /**
     * Callback pair for loadStatusFromParse. Each finished query calls exactly one of them.
     */
    public static interface onGetStatusListListener {
        void onGetStatusListEvent(ArrayList<Status> statuses);

        void onGetStatusListError(String error);

    }
}
