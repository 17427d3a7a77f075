// Stand-in for the Firebase Realtime Database reference: a path into the process's in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, 0);
    }

    /** The child at a relative path; the path may contain "/". */
    public DatabaseReference child(String childPath) {
        String[] more = FirebaseDatabase.split(childPath);
        String[] full = new String[path.length + more.length];
        System.arraycopy(path, 0, full, 0, path.length);
        System.arraycopy(more, 0, full, path.length, more.length);
        return new DatabaseReference(database, full);
    }

    /** A child with a new key that sorts after the keys pushed before it; nothing is written yet. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** Stores the value now (ints and longs as Long, maps as subtrees); null removes it. */
    public Task<Void> setValue(Object value) {
        // The returned Task is already complete. Firebase's Task completes only once the server
        // confirms the write.
        database.write(path, FirebaseDatabase.convert(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
