// Stand-in for Firebase Cloud Storage: objects are files under FirestoreBackend.storageRoot(); their
// download URLs are the file:// URLs of those files, with the file's time as a query.
package com.google.firebase.storage;

import com.google.firebase.firestore.FirestoreBackend;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Reference of a download URL made by this stand-in; other URLs are rejected as by the real SDK. */
    public StorageReference getReferenceFromUrl(String url) {
        String base = FirestoreBackend.storageUrl("");
        if (url == null || !url.startsWith(base)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        return new StorageReference(url.substring(base.length()).replaceAll("\\?.*$", ""));
    }
}
