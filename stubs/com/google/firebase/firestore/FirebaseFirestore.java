// Stand-in for Firebase Firestore's FirebaseFirestore: entry point of the in-process document store
// (FirestoreBackend), seeded from seed.json on first use.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        FirestoreBackend.ensureLoaded();
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(FirestoreBackend.checkPath(collectionPath, true));
    }
}
