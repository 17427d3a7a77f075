// Stand-in for the Firebase Authentication Google provider: wraps a Google ID token as a credential (the access token is not needed here).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
