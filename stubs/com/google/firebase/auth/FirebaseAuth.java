// Stand-in for the Firebase Authentication client: the signed-in user is made from the Google ID token's claims, with no sign-in service behind it.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    /**
     * Kept only in memory, so no one is signed in after a restart. Firebase keeps the signed-in
     * user across restarts.
     */
    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null until a sign-in succeeds. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener is told the current state soon after (posted), and then on every change. */
    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs in later, on the main thread, as the user named in the credential's Google ID token. */
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseUser user;
                try {
                    user = userFromIdToken(credential.getIdToken());
                } catch (Exception e) {
                    source.setException(new IllegalArgumentException("The Google ID token can't be read", e));
                    return;
                }
                setUser(user);
                source.setResult(new AuthResult(user));
            }
        });
        return source.getTask();
    }

    /** Forgets the user; listeners are told only if someone was signed in. */
    public void signOut() {
        if (getCurrentUser() != null) {
            setUser(null);
        }
    }

    private void setUser(FirebaseUser user) {
        List<AuthStateListener> toTell;
        synchronized (this) {
            currentUser = user;
            toTell = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : toTell) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean stillAdded;
                synchronized (FirebaseAuth.this) {
                    stillAdded = listeners.contains(listener);
                }
                if (stillAdded) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    /** The token is a JWT (header.payload.signature, base64url); the payload's claims name the user. */
    private static FirebaseUser userFromIdToken(String idToken) throws Exception {
        // Neither the signature nor the expiry is checked here. Firebase's server verifies the
        // token before signing in.
        String[] parts = idToken.split("\\.");
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String picture = claims.optString("picture", null);
        // The uid here is the Google "sub" claim. Firebase gives each user its own uid, which
        // differs from the provider's id.
        return new FirebaseUser(claims.getString("sub"), claims.optString("name", null),
                picture == null ? null : Uri.parse(picture));
    }
}
