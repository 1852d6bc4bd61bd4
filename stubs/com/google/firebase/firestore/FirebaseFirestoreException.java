// Stand-in for Firebase Firestore's FirebaseFirestoreException: failure of an operation of the in-process store.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code {
        NOT_FOUND,
        PERMISSION_DENIED
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
