// Stand-in for the Firebase Storage upload types: the app names only UploadTask.TaskSnapshot, the result of putFile's Task.
package com.google.firebase.storage;

public class UploadTask {

    private UploadTask() {
    }

    /** What a finished upload's Task gives; the app reads nothing from it. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
