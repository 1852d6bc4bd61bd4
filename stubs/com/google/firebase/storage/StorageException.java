// Stand-in for Firebase Cloud Storage's error (missing object, unreadable upload source).
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }
}
