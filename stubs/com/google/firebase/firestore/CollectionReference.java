// Stand-in for Firebase Firestore's CollectionReference: a collection of the in-process store
// (FirestoreBackend); document() and add() give a document a new 20-character id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, new ArrayList<Object[]>(), new ArrayList<Object[]>(), -1);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(FirestoreBackend.checkPath(path + "/" + documentPath, false));
    }

    public DocumentReference document() {
        return document(FirestoreBackend.newId());
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = new DocumentReference(path + "/" + FirestoreBackend.newId());
        FirestoreBackend.write(ref.path, FirestoreBackend.asMap(data), FirestoreBackend.SET);
        return Tasks.forResult(ref);
    }
}
