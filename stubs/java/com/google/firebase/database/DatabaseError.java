// Stand-in for the Firebase Realtime Database client: a failed read or write (see FirebaseDatabase).
// The in-process tree has no access rules, so no call here fails with one.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
