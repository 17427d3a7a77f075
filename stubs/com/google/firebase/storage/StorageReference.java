// Stand-in for the Firebase Storage reference: a path under <filesDir>/firebase-storage/.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps files under the app's files folder instead of on a storage server: putFile copies the
 * content in a posted callback, and getDownloadUrl returns a local file: Uri, not an https link as
 * Firebase does.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new StorageReference(joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Copies the file's bytes to this reference's place, later on the main thread. */
    public Task<UploadTask.TaskSnapshot> putFile(final Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(uri, storedFile());
                    source.setResult(new UploadTask.TaskSnapshot());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    /** A file: Uri of the stored copy; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = storedFile();
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Nothing is stored at '" + path + "'"));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File storedFile() {
        Application app = ActivityThread.currentApplication();
        return new File(new File(app.getFilesDir(), "firebase-storage"), path);
    }

    private static void copy(Uri uri, File target) throws Exception {
        target.getParentFile().mkdirs();
        Application app = ActivityThread.currentApplication();
        try (InputStream in = app.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
