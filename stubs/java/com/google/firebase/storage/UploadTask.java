// Stand-in for com.google.firebase.storage.UploadTask (a Firebase Cloud Storage upload): the bytes are
// already on disk when it is made; its listeners run on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return task.addOnFailureListener(listener);
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
