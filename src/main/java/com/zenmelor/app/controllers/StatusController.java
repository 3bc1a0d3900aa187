/*
 * Reads entries from the "status" node of the Firebase Realtime Database and converts them into
 * Status objects. getStatus fetches one entry by id and getStatues fetches the list. Both read
 * once, build a StatusDTO from shortName, name, updatedAt and createdAt, pass it through
 * getStatusFromDTO, and report an error message when nothing is found or the read is cancelled.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Controlador para la entidad Status
 */
public class StatusController {

    /**
     * Database root shared by both lookups.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    // Interface que obtiene el status
    public interface onGetStatusListener {
        void onGetStatusEvent(Status status);

        void onGetStatusError(String error);
    }

    // Interface para el evento de obtener toda la lista de statuses
    public interface onGetStatuesListListener {
        void onGetStatuesListEvent(ArrayList<Status> statues);

        void onGetStatuesListError(String error);
    }

    /**
     * Metodo que obtiene un status a partir de su correspondiente id
     */
    public static void getStatus(String id, final onGetStatusListener listener) {
        DatabaseReference statusRef = ref.child("status").child(id);
        // The snapshot's key is the requested id, and its children are the status fields.
        Query queryRef = statusRef.orderByKey();

        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                // An entry with no fields, which includes an id that does not exist, is reported
                // as an error.
                if (data.getChildrenCount() > 0) {
                    String key = data.getKey();
                    Status status = getStatusFromDTO(new StatusDTO(key,
                            data.child("shortName").getValue(String.class),
                            data.child("name").getValue(String.class),
                            data.child("updatedAt").getValue(long.class),
                            data.child("createdAt").getValue(long.class)));
                    listener.onGetStatusEvent(status);
                } else {
                    listener.onGetStatusError("No existing Status");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGetStatusError(error.getMessage());
            }
        });
    }

    /**
     * Metodo que obtiene todos los statuses
     */
    public static void getStatues( final onGetStatuesListListener listener) {
        DatabaseReference statusRef = ref.child("status");
        // Only the last 500 entries in key order are read, so beyond 500 statuses the ones with
        // the smallest keys are left out; the result stays in ascending key order.
        Query queryRef = statusRef.orderByKey().limitToLast(500);

        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if (data.getChildrenCount()>0){
                    ArrayList<Status> statues = new ArrayList<>();
                    Iterator<DataSnapshot> index = data.getChildren().iterator();
                    // The child count bounds the iterator, and each child becomes one Status in
                    // the same order.
                    for (int i = 0; i < data.getChildrenCount(); i++) {
                        DataSnapshot dataStatus = index.next();
                        Status status = getStatusFromDTO(new StatusDTO(
                                dataStatus.getKey(),
                                dataStatus.child("shortName").getValue(String.class),
                                dataStatus.child("name").getValue(String.class),
                                dataStatus.child("updatedAt").getValue(long.class),
                                dataStatus.child("createdAt").getValue(long.class)));
                        statues.add(status);
                    }
                    listener.onGetStatuesListEvent(statues);
                } else {
                    // An empty node is reported as an error, not as an empty list.
                    listener.onGetStatuesListError("No existing Status");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGetStatuesListError(error.getMessage());
            }
        });
    }

    /**
     * Metodo que retorna un status a partir de su dto
     */
    private static Status getStatusFromDTO(StatusDTO statusDTO) {
        Status status = new Status();

        status.setId(statusDTO.id);
        status.setShortName(statusDTO.shortname);
        status.setName(statusDTO.name);
        // Timestamps are epoch milliseconds turned into Date objects, so a stored 0 becomes the
        // 1970 epoch rather than no date.
        status.setUpdatedAt(new Date(statusDTO.updatedAt));
        status.setCreatedAt(new Date(statusDTO.createdAt));

        return status;
    }

    /**
     * Clase DTO para la entidad Status
     */
    public static class StatusDTO {

        /**
         * Plain holder between the snapshot and Status; setId is its only mutator.
         */
        private String id, shortname, name;
        private long updatedAt, createdAt;

        public StatusDTO(String id, String shortname, String name,
                         long updatedAt, long createdAt) {
            this.id = id;
            this.shortname = shortname;
            this.name = name;
            this.updatedAt = updatedAt;
            this.createdAt = createdAt;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
