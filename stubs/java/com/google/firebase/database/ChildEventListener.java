// Stand-in for the Firebase Realtime Database client: listener for the children of a query (see FirebaseDatabase).
// This stand-in calls onChildAdded, onChildChanged and onChildRemoved; previousChildName is the key before it in order.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
