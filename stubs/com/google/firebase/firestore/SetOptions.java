// Stand-in for Firebase Firestore's SetOptions: only merge(), which makes DocumentReference.set merge
// the given fields (nested maps too) into the stored document of the in-process store.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
