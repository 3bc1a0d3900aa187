// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which no registry serves.
// It is the database itself too: one JSON tree per database URL, kept in this process. getInstance() is the default
// tree; getReferenceFromUrl(url) gives the tree of that URL's host (and the path inside it). Writes apply at once;
// listeners hear every change made in the process and are called back on the main thread.
// The default tree starts with the catalog in stubs/data/firebase-catalog.json (on the class path) and nothing else:
//   status/{PE,SE,AC,CA,RE}   each key equal to its shortName; name, createdAt, updatedAt (ms)
//   countries/{ISO3}          isoCode2, isoCode3, name, phoneCode ("+57"), createdAt
//   currencies/{ISO}          iso, name, symbol, updatedAt; PYP (PayPal) also has longSymbol and refers to USD
//   exchangeRates/{ISO}       source, createdAt, target/{ISO}: units of that currency per unit of source (USD included)
package com.google.firebase.database;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> trees = new HashMap<>();

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushSequence;

    /** Keys that are 32-bit integers come first, in numeric order; then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a), ib = asIndex(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null || ib != null) return ia != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    // The tree is never changed in place: a write builds new maps along its path, so snapshots can keep nodes.
    // A node is null (absent), a String, Boolean, Long, Double or an unmodifiable TreeMap (KEY_ORDER) of child nodes.
    private Object root;
    final List<Query.Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return tree("");
    }

    private static synchronized FirebaseDatabase tree(String url) {
        FirebaseDatabase db = trees.get(url);
        if (db == null) {
            db = new FirebaseDatabase();
            if (url.isEmpty()) db.root = loadCatalog();
            trees.put(url, db);
        }
        return db;
    }

    /** For tests: empties every tree, drops every listener and puts the catalog back in the default tree. */
    public static synchronized void resetAllForTests() {
        for (Map.Entry<String, FirebaseDatabase> e : trees.entrySet()) {
            FirebaseDatabase db = e.getValue();
            synchronized (db) {
                db.root = e.getKey().isEmpty() ? loadCatalog() : null;
                db.registrations.clear();
            }
        }
    }

    /** For tests: as when the app's process ends, every listener goes and the data stays. */
    public static synchronized void dropListenersForTests() {
        for (FirebaseDatabase db : trees.values()) {
            synchronized (db) {
                db.registrations.clear();
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        URI uri = URI.create(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        return tree(uri.getScheme() + "://" + uri.getAuthority()).getReference().child(path);
    }

    synchronized Object read(String path) {
        return lookup(root, path);
    }

    /** Replaces the node at each path (null removes it), then tells every listener what changed. */
    synchronized void write(Map<String, Object> updates) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : updates.entrySet()) values.put(e.getKey(), normalize(e.getValue()));
        for (Map.Entry<String, Object> e : values.entrySet()) {
            root = replace(root, segments(e.getKey()), 0, e.getValue());
        }
        for (Query.Registration r : registrations) r.refresh();
    }

    synchronized void register(Query.Registration r) {
        registrations.add(r);
        r.refresh();
    }

    synchronized void unregister(ChildEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).childListener == listener) registrations.remove(i);
        }
    }

    private static Object replace(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) children.putAll(asMap(node));
        Object child = replace(children.get(path[i]), path, i + 1, value);
        if (child == null) children.remove(path[i]);
        else children.put(path[i], child);
        return children.isEmpty() ? null : Collections.unmodifiableMap(children);
    }

    static Object lookup(Object node, String path) {
        for (String segment : segments(path)) {
            node = node instanceof Map ? asMap(node).get(segment) : null;
        }
        return node;
    }

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        return parts.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    /** Turns a written value into a node: numbers keep their type (int-like ones become Long), maps nest. */
    private static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map || value instanceof JSONObject) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            if (value instanceof JSONObject) {
                JSONObject json = (JSONObject) value;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object child = normalize(json.opt(key));
                    if (child != null) children.put(key, child);
                }
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object child = normalize(e.getValue());
                    if (child != null) children.put(String.valueOf(e.getKey()), child);
                }
            }
            return children.isEmpty() ? null : Collections.unmodifiableMap(children);
        }
        throw new DatabaseException("This stand-in stores only Strings, Booleans, numbers and Maps, not "
                + value.getClass().getName());
    }

    private static Object loadCatalog() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-catalog.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return normalize(new JSONObject(bytes.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("firebase-catalog.json could not be read", e);
        }
    }

    /** 20 characters: the time in ms, then a sequence, so keys sort in the order they were made. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushSequence = new Random().nextLong() >>> 4;
        } else {
            pushSequence++;
        }
        char[] key = new char[20];
        long time = lastPushTime, sequence = pushSequence;
        for (int i = 7; i >= 0; i--, time >>>= 6) key[i] = PUSH_CHARS.charAt((int) (time & 63));
        for (int i = 19; i >= 8; i--, sequence >>>= 6) key[i] = PUSH_CHARS.charAt((int) (sequence & 63));
        return new String(key);
    }

    private static Integer asIndex(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
