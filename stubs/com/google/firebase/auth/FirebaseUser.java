// Stand-in for Firebase Authentication's user: an id, deletion, and an ID token carrying the claims.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private boolean deleted;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Always succeeds at once here, while Firebase can refuse until the user has signed in
     * recently.
     */
    public Task<Void> delete() {
        deleted = true;
        FirebaseAuth.deleteUser(this);
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (deleted) {
            return Tasks.forException(new IllegalStateException("The user account has been deleted"));
        }
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.claimsOf(uid)));
    }
}
