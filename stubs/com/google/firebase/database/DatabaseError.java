// Stand-in for the Firebase Realtime Database error type; the in-memory tree never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
