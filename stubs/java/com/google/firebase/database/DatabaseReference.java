// Stand-in for the Firebase Realtime Database client: a location in a tree (see FirebaseDatabase).
// Writes apply at once and replace the node; the returned tasks are already complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, join(path, pathString));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        String[] segments = FirebaseDatabase.segments(path);
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Each key is a path under this location; the node there is replaced by the value (null removes it). */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) paths.put(join(path, e.getKey()), e.getValue());
        db.write(paths);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        removeValue();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    private static String join(String parent, String child) {
        StringBuilder joined = new StringBuilder();
        for (String segment : FirebaseDatabase.segments(parent + "/" + child)) {
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return joined.toString();
    }
}
