// Stand-in for the Firebase Authentication user: the uid, name and picture read from the Google ID token.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final Uri photoUrl;

    FirebaseUser(String uid, String displayName, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    /** The token's "sub" claim. */
    public String getUid() {
        return uid;
    }

    /** The token's "name" claim, or null. */
    public String getDisplayName() {
        return displayName;
    }

    /** The token's "picture" claim, or null. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
