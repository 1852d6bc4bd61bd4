// Stand-in for Firebase Authentication: a local sign-in service. signInAnonymously makes a user with a
// random UUID; custom claims per uid are kept here (set by the Functions stand-in, as a server would
// with the Admin SDK) and show up in the user's ID token. State is static for the whole process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final Map<String, Map<String, Object>> claims = new HashMap<>();
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        synchronized (FirebaseAuth.class) {
            if (currentUser == null) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
            }
        }
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }

    /** Server side (stand-in internal): replaces the custom claims of a user. */
    public static synchronized void setCustomUserClaims(String uid, Map<String, Object> userClaims) {
        claims.put(uid, new HashMap<>(userClaims));
    }

    /** Server side (stand-in internal): the custom claims of a user (empty map if none). */
    public static synchronized Map<String, Object> claimsOf(String uid) {
        Map<String, Object> c = claims.get(uid);
        return c == null ? new HashMap<String, Object>() : new HashMap<>(c);
    }

    static synchronized void deleteUser(FirebaseUser user) {
        claims.remove(user.getUid());
        if (currentUser == user) {
            currentUser = null;
        }
    }

    /** For tests: signed out, no users, no claims. */
    public static synchronized void resetForTests() {
        currentUser = null;
        claims.clear();
    }
}
