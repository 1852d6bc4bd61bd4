// Stand-in for Firebase Firestore's FieldValue: write sentinels the in-process store resolves when it
// stores a document (increment adds to the stored number, serverTimestamp stores the current time).
package com.google.firebase.firestore;

public final class FieldValue {
    final Number increment; // null for serverTimestamp

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }
}
