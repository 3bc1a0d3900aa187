// Stand-in for com.google.firebase.storage.StorageReference (a path in Firebase Cloud Storage): the
// path is a file under firebase-storage/ in the app's files dir; its download URL is that file's file:// URI.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                child.append(child.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(child.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            File file = file();
            file.getParentFile().mkdirs();
            // The file is written on the calling thread, so the task is already complete when it
            // is returned; the real upload runs in the background.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /**
     * Reads the uri through the app's ContentResolver; an unreadable uri fails the task.
     */
    public UploadTask putFile(Uri uri) {
        try {
            InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return putBytes(bytes.toByteArray());
        } catch (IOException | SecurityException e) {
            TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
            source.setException(e);
            return new UploadTask(source.getTask());
        }
    }

    public Task<Void> delete() {
        if (file().delete()) {
            return Tasks.forResult(null);
        }
        // The real library fails this task with a StorageException; this stub fails it with a
        // plain IOException.
        return Tasks.forException(new IOException("Object does not exist at location."));
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"), path);
    }
}
