// Stand-in for the Firebase Realtime Database client: a query on a location of a tree (see FirebaseDatabase).
// Children are ordered by key or by a child's value (null, false, true, numbers, strings, maps; ties by key),
// then kept if equal to equalTo and cut to the last limitToLast. Every callback is posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private final String orderByChild; // null orders by key
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final int limitToLast; // 0 is no limit

    Query(FirebaseDatabase db, String path, String orderByChild, boolean hasEqualTo, Object equalTo, int limitToLast) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    public Query orderByKey() {
        return new Query(db, path, null, hasEqualTo, equalTo, limitToLast);
    }

    /**
     * Replaces any earlier ordering, where the real client throws if the query already has an
     * orderBy call.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, hasEqualTo, equalTo, limitToLast);
    }

    /**
     * Only Strings can be matched here; the real client also takes numbers, booleans and null, and
     * throws if equalTo is set twice.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderByChild, true, value, limitToLast);
    }

    /**
     * A limit of zero or less means no limit here, whereas the real client throws unless the limit
     * is positive or if a limit is already set.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, orderByChild, hasEqualTo, equalTo, limit);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (db) {
            snapshot = result().snapshot();
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** The query's current result at once, as the real client's get() (the backend stand-in reads this way). */
    public Task<DataSnapshot> get() {
        synchronized (db) {
            return Tasks.forResult(result().snapshot());
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new Registration(listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new Registration(null, listener));
        return listener;
    }

    /** The listener hears nothing more. */
    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private Result result() {
        Object node = db.read(path);
        boolean filtered = hasEqualTo || limitToLast > 0;
        if (!(node instanceof Map)) return new Result(filtered ? null : node, Collections.<String>emptyList());
        List<Map.Entry<String, Object>> children = new ArrayList<>(FirebaseDatabase.asMap(node).entrySet());
        if (orderByChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(orderValue(a), orderValue(b));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (hasEqualTo) {
            List<Map.Entry<String, Object>> equal = new ArrayList<>();
            for (Map.Entry<String, Object> child : children) {
                if (compareValues(orderValue(child), equalTo) == 0) equal.add(child);
            }
            children = equal;
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        List<String> keys = new ArrayList<>();
        TreeMap<String, Object> kept = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> child : children) {
            keys.add(child.getKey());
            kept.put(child.getKey(), child.getValue());
        }
        return new Result(!filtered ? node : kept.isEmpty() ? null : Collections.unmodifiableMap(kept), keys);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderByChild == null ? child.getKey() : FirebaseDatabase.lookup(child.getValue(), orderByChild);
    }

    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /** What the query gives at one moment: the kept node and its children's keys in query order. */
    private final class Result {
        final Object value;
        final List<String> keys;

        Result(Object value, List<String> keys) {
            this.value = value;
            this.keys = keys;
        }

        Object child(String key) {
            return value instanceof Map ? FirebaseDatabase.asMap(value).get(key) : null;
        }

        DataSnapshot snapshot() {
            return new DataSnapshot(new DatabaseReference(db, path), value, keys);
        }

        DataSnapshot childSnapshot(String key) {
            return new DataSnapshot(new DatabaseReference(db, path).child(key), child(key), null);
        }
    }

    /** A listener that stays: refresh() runs under the tree's lock after each write and posts what changed. */
    final class Registration {
        private final ValueEventListener valueListener;
        final ChildEventListener childListener;
        private Result last;

        Registration(ValueEventListener valueListener, ChildEventListener childListener) {
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void refresh() {
            final Result now = result();
            if (valueListener != null) {
                if (last == null || !Objects.equals(last.value, now.value)) {
                    final DataSnapshot snapshot = now.snapshot();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            valueListener.onDataChange(snapshot);
                        }
                    });
                }
            } else {
                if (last != null) {
                    for (String key : last.keys) {
                        if (now.child(key) == null) {
                            final DataSnapshot removed = last.childSnapshot(key);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    childListener.onChildRemoved(removed);
                                }
                            });
                        }
                    }
                }
                String previous = null;
                // A child whose place in the order changes gets only onChildChanged here, and only
                // if its value changed; nothing posts onChildMoved, which the real client sends
                // for such a move.
                for (String key : now.keys) {
                    final Object before = last == null ? null : last.child(key);
                    if (before == null || !before.equals(now.child(key))) {
                        final DataSnapshot snapshot = now.childSnapshot(key);
                        final String previousKey = previous;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (before == null) childListener.onChildAdded(snapshot, previousKey);
                                else childListener.onChildChanged(snapshot, previousKey);
                            }
                        });
                    }
                    previous = key;
                }
            }
            last = now;
        }
    }
}
