// Stand-in for Firebase Firestore's EventListener: callback of snapshot listeners of the in-process store.
package com.google.firebase.firestore;

public interface EventListener<T> {
    // error is null on success
    void onEvent(T value, FirebaseFirestoreException error);
}
