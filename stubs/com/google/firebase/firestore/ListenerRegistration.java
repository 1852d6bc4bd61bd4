// Stand-in for Firebase Firestore's ListenerRegistration: handle to stop a snapshot listener of the in-process store.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
