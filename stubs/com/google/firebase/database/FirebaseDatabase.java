// Stand-in for the Firebase Realtime Database client: one in-memory tree for the process (the server can't be had here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static long pushCount;

    /** Firebase's key order: integer-like keys first, numerically, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null && !ia.equals(ib)) {
                return ia.compareTo(ib);
            }
            if (ia != null && ib == null) {
                return -1;
            }
            if (ia == null && ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    // The whole tree: null when empty, otherwise a node (a TreeMap in KEY_ORDER) or a leaf.
    // Every read and write holds the lock.
    private final Object lock = new Object();
    /**
     * Held only in this process and lost when it ends, unlike data kept on the Firebase server.
     */
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A copy of the data at path, or null when nothing is there. */
    Object read(String[] path) {
        synchronized (lock) {
            return copy(DataSnapshot.find(root, path));
        }
    }

    /** Puts an already converted value at path; null removes it, and nodes left empty go too. */
    void write(String[] path, Object value) {
        synchronized (lock) {
            root = put(root, path, 0, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        Map<String, Object> map;
        if (node instanceof Map) {
            map = (Map<String, Object>) node;
        } else {
            map = new TreeMap<>(KEY_ORDER);
        }
        Object child = put(map.get(path[index]), path, index + 1, value);
        if (child == null) {
            map.remove(path[index]);
        } else {
            map.put(path[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A new, unique key that sorts after every key pushed before it. */
    static synchronized String nextPushKey() {
        pushCount++;
        // Firebase makes 20-character keys from the time plus random characters. These count up
        // from 1 per process, e.g. the third is -P000000000000000003.
        return String.format("-P%018d", pushCount);
    }

    /** Splits a path on "/" and checks each key as Firebase does. */
    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                checkKey(key);
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    static void checkKey(String key) {
        for (char c : ".#$[]".toCharArray()) {
            if (key.indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid Firebase Database key '" + key
                        + "': keys must not contain '.', '#', '$', '[' or ']'");
            }
        }
    }

    /** What setValue stores: ints and longs as Long, floats as Double, maps as subtrees. */
    static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                checkKey(key);
                Object child = convert(entry.getValue());
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Firebase also accepts lists and plain objects read through their getters. Here both
        // throw.
        throw new IllegalArgumentException("This stand-in stores strings, numbers, booleans and maps, not "
                + value.getClass().getName());
    }

    /** A deep copy; nodes become LinkedHashMaps that keep the order they are copied in. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return node;
        }
        return value;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
