// Stand-in for the Firebase Realtime Database snapshot: a copy of the data at one location, taken when the callback runs.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    // null when absent, a leaf value, or a Map of children in the order they are listed
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A leaf's value, a Map of the children for a node, or null when nothing is there. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /** The snapshot at a relative path ("/" allowed); its value is null when absent. */
    public DataSnapshot child(String path) {
        String[] keys = FirebaseDatabase.split(path);
        String childKey = keys.length == 0 ? key : keys[keys.length - 1];
        return new DataSnapshot(childKey, find(value, keys));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    static Object find(Object node, String[] keys) {
        for (String k : keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }
}
