// Stand-in for the Firebase Realtime Database query: orderByChild / limitToLast over the in-memory tree, read once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the process's in-memory tree once, when the posted callback runs, rather than asking a
 * server; onCancelled is never called in this stub.
 */
public class Query {

    final FirebaseDatabase database;
    final String[] path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, String[] path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    /**
     * A second orderByChild replaces the first here, while Firebase throws instead.
     */
    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, limitToLast);
    }

    /**
     * A limit of zero or less means no limit here, and a second call replaces the first; Firebase
     * throws in both cases.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    /** Posts the listener a snapshot of the data as it is when the callback runs. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    private DataSnapshot snapshot() {
        String key = path.length == 0 ? null : path[path.length - 1];
        Object value = database.read(path);
        if (value instanceof Map && (orderByChild != null || limitToLast > 0)) {
            @SuppressWarnings("unchecked")
            List<Map.Entry<String, Object>> children =
                    new ArrayList<>(((Map<String, Object>) value).entrySet());
            if (orderByChild != null) {
                children.sort(byChild(FirebaseDatabase.split(orderByChild)));
            }
            if (limitToLast > 0 && children.size() > limitToLast) {
                children = children.subList(children.size() - limitToLast, children.size());
            }
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : children) {
                ordered.put(child.getKey(), child.getValue());
            }
            value = ordered;
        }
        return new DataSnapshot(key, value);
    }

    /** Firebase's order by a child's value: null, false, true, numbers, strings, nodes; ties by key. */
    private static Comparator<Map.Entry<String, Object>> byChild(final String[] childPath) {
        return new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                Object va = DataSnapshot.find(a.getValue(), childPath);
                Object vb = DataSnapshot.find(b.getValue(), childPath);
                int result = Integer.compare(rank(va), rank(vb));
                if (result == 0) {
                    if (va instanceof Boolean) {
                        result = ((Boolean) va).compareTo((Boolean) vb);
                    } else if (va instanceof Number) {
                        result = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                    } else if (va instanceof String) {
                        result = ((String) va).compareTo((String) vb);
                    }
                }
                if (result == 0) {
                    result = FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
                return result;
            }
        };
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }
}
