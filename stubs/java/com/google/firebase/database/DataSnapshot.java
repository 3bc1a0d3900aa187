// Stand-in for the Firebase Realtime Database client: an unchanging copy of a node at one moment (see FirebaseDatabase).
// getValue(Class) converts among number types; any other mismatch throws DatabaseException; a missing node gives null.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final List<String> keys; // the query's order of the children; null is key order

    DataSnapshot(DatabaseReference ref, Object node, List<String> keys) {
        this.ref = ref;
        this.node = node;
        this.keys = keys;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.lookup(node, path), null);
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.lookup(node, path) != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? FirebaseDatabase.asMap(node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (String key : keys != null ? keys : FirebaseDatabase.asMap(node).keySet()) children.add(child(key));
        }
        return children;
    }

    /** A String, Boolean, Long, Double, a new HashMap of the children, or null. */
    public Object getValue() {
        // Never gives a List, whereas the real client turns a node whose keys are mostly
        // sequential integers into one.
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null || valueType == Object.class) return (T) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueType == Long.class || valueType == long.class) return (T) Long.valueOf(number.longValue());
            if (valueType == Double.class || valueType == double.class) return (T) Double.valueOf(number.doubleValue());
            if (valueType == Float.class || valueType == float.class) return (T) Float.valueOf(number.floatValue());
            if ((valueType == Integer.class || valueType == int.class)
                    && number.doubleValue() >= Integer.MIN_VALUE && number.doubleValue() <= Integer.MAX_VALUE) {
                return (T) Integer.valueOf(number.intValue());
            }
        }
        if (valueType == boolean.class && value instanceof Boolean) return (T) value;
        // Any other class throws here, whereas the real client maps a node's children onto the
        // fields of a plain Java class.
        if (valueType.isInstance(value)) return (T) value;
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + valueType.getName() + " at " + ref.path);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(node).entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }
}
