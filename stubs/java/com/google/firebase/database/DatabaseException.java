// Stand-in for the Firebase Realtime Database client: thrown when a value can't be stored or converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
