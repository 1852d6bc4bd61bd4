// Stand-in for Firebase Firestore's MetadataChanges. The in-process store has no pending writes or
// cache, so a listener with INCLUDE behaves like one without.
package com.google.firebase.firestore;

public enum MetadataChanges {
    INCLUDE
}
