// Stand-in for Firebase Firestore's Query: an immutable query (equality filters, ordering, limit) over
// one collection of the in-process store (FirestoreBackend).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each whereEqualTo, orderBy or limit call copies the lists into a new Query and leaves the
 * receiver unchanged. Only equality filters exist here. Unlike Firestore's asynchronous fetch,
 * get() returns a Task that is already completed from FirestoreBackend.query.
 */
public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String path;
    final List<Object[]> filters; // {field, value}
    final List<Object[]> orders;  // {field, Direction}
    final long limit;             // -1: none

    Query(String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.path = path;
        this.filters = Collections.unmodifiableList(filters);
        this.orders = Collections.unmodifiableList(orders);
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, value});
        return new Query(path, f, orders, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(path, filters, o, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(FirestoreBackend.query(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirestoreBackend.listen(null, this, listener);
    }
}
