// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage, a server that can't
// be had here): files are kept on local disk, under firebase-storage/ in the app's files dir.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
