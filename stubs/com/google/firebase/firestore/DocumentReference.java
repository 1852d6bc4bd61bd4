// Stand-in for Firebase Firestore's DocumentReference: one document of the in-process store
// (FirestoreBackend). Writes complete at once; update() of a missing document fails with NOT_FOUND.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(FirestoreBackend.checkPath(path + "/" + collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(FirestoreBackend.snapshot(path));
    }

    public Task<Void> set(Object data) {
        FirestoreBackend.write(path, FirestoreBackend.asMap(data), FirestoreBackend.SET);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        // The options are ignored and every such write deep-merges, whereas Firebase with
        // SetOptions.mergeFields writes only the named fields.
        FirestoreBackend.write(path, FirestoreBackend.asMap(data), FirestoreBackend.MERGE);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(): there must be an even number of arguments that alternate between field names and values");
        }
        // Field names are stored literally, so "a.b" becomes a top-level key with a dot in it
        // instead of updating nested field b of map a as Firebase does.
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 2) + " but got " + moreFieldsAndValues[i]);
            }
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        if (!FirestoreBackend.write(path, data, FirestoreBackend.UPDATE)) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirestoreBackend.delete(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirestoreBackend.listen(path, null, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return FirestoreBackend.listen(path, null, listener);
    }
}
