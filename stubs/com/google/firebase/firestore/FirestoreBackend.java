// Stand-in internal, NOT a Firebase API: the in-process document store behind the Firestore
// stand-in classes of this package, also used by the other stand-ins (Functions, Storage) and by tests.
// Documents are kept by path ("events/eventX/about/ab1") with deep-copied fields; a collection is the
// set of documents whose parent path it is, so a document without fields that only holds
// sub-collections is not listed. The store is seeded from the class-path resource /seed.json (see
// SeedLoader) on first use. Snapshot listeners get the current data at once and again after each
// change of their result, posted on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirestoreBackend {
    static final int SET = 0, MERGE = 1, UPDATE = 2;

    private static final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static boolean loaded;

    private FirestoreBackend() {
    }

    // ---- contract used by the other stand-ins and by tests ----

    /** Deep copy of the fields of the document, or null if absent. */
    public static synchronized Map<String, Object> get(String docPath) {
        ensureLoaded();
        Map<String, Object> data = docs.get(checkPath(docPath, false));
        return data == null ? null : copyMap(data);
    }

    /** Ids of the documents (with fields) of the collection, in id order. */
    public static synchronized List<String> list(String collectionPath) {
        ensureLoaded();
        List<String> ids = new ArrayList<>();
        for (String path : children(checkPath(collectionPath, true)).keySet()) {
            ids.add(path.substring(path.lastIndexOf('/') + 1));
        }
        return ids;
    }

    /** Stores the document (merging into the stored fields if merge) and notifies listeners. */
    public static synchronized void set(String docPath, Map<String, Object> data, boolean merge) {
        write(checkPath(docPath, false), data, merge ? MERGE : SET);
    }

    /** Removes the document (its sub-collections stay) and notifies listeners. */
    public static synchronized void delete(String docPath) {
        ensureLoaded();
        if (docs.remove(checkPath(docPath, false)) != null) {
            notifyListeners();
        }
    }

    /** Drops all data and listeners, reloads the seed and rewrites the storage seed files. */
    public static synchronized void reset() {
        for (Registration r : registrations) {
            r.active = false;
        }
        registrations.clear();
        docs.clear();
        loaded = false;
        ensureLoaded();
    }

    /** Folder of the Storage stand-in. */
    public static synchronized File storageRoot() {
        return new File(System.getProperty("wedding.storage", "target/storage")).getAbsoluteFile();
    }

    /** file:// URL of storageRoot()/path. */
    public static synchronized String storageUrl(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return "file://" + storageRoot().getPath() + "/" + p;
    }

    // ---- used by the Firestore stand-in classes ----

    static synchronized void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            try {
                SeedLoader.load(docs);
            } catch (RuntimeException e) {
                docs.clear();
                loaded = false;
                throw e;
            }
        }
    }

    /** Path without outer slashes; checks that no segment is empty and the segment count fits. */
    static String checkPath(String path, boolean collection) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String p = path.replaceAll("^/+|/+$", "");
        String[] segments = p.split("/", -1);
        for (String s : segments) {
            if (s.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an "
                    + (collection ? "odd" : "even") + " number of segments, but " + p + " has " + segments.length);
        }
        return p;
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object data) {
        // Firebase also turns plain Java objects into fields, but this store rejects anything that
        // is not a Map.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("This stand-in stores maps only, got " + data);
        }
        return (Map<String, Object>) data;
    }

    /** Writes one document; false if mode is UPDATE and the document does not exist. */
    static synchronized boolean write(String docPath, Map<String, Object> data, int mode) {
        ensureLoaded();
        Map<String, Object> old = docs.get(docPath);
        if (mode == UPDATE && old == null) {
            return false;
        }
        Map<String, Object> result = mode == SET || old == null ? new HashMap<String, Object>() : copyMap(old);
        mergeInto(result, data, mode == MERGE);
        docs.put(docPath, result);
        notifyListeners();
        return true;
    }

    static synchronized DocumentSnapshot snapshot(String docPath) {
        ensureLoaded();
        Map<String, Object> data = docs.get(docPath);
        return new DocumentSnapshot(docPath.substring(docPath.lastIndexOf('/') + 1), data == null ? null : copyMap(data));
    }

    static synchronized QuerySnapshot query(final Query q) {
        ensureLoaded();
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : children(q.path).entrySet()) {
            boolean matches = true;
            for (Object[] filter : q.filters) {
                String field = (String) filter[0];
                matches &= e.getValue().containsKey(field) && valuesEqual(e.getValue().get(field), filter[1]);
            }
            if (matches) {
                String id = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
                result.add(new QueryDocumentSnapshot(id, copyMap(e.getValue())));
            }
        }
        if (!q.orders.isEmpty()) {
            final boolean idDescending = q.orders.get(q.orders.size() - 1)[1] == Query.Direction.DESCENDING;
            Collections.sort(result, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    for (Object[] order : q.orders) {
                        String field = (String) order[0];
                        boolean hasA = a.data.containsKey(field), hasB = b.data.containsKey(field);
                        // Documents lacking an ordered field are kept and sorted after the others,
                        // whatever the direction, whereas a Firebase orderBy leaves such documents
                        // out of the result.
                        if (hasA != hasB) {
                            return hasA ? -1 : 1; // documents without the field come last
                        }
                        int c = hasA ? compareValues(a.data.get(field), b.data.get(field)) : 0;
                        if (c != 0) {
                            return order[1] == Query.Direction.DESCENDING ? -c : c;
                        }
                    }
                    return idDescending ? b.id.compareTo(a.id) : a.id.compareTo(b.id);
                }
            });
        }
        if (q.limit >= 0 && result.size() > q.limit) {
            result = new ArrayList<>(result.subList(0, (int) q.limit));
        }
        return new QuerySnapshot(result);
    }

    static synchronized ListenerRegistration listen(String docPath, Query query, EventListener<?> listener) {
        ensureLoaded();
        Registration r = new Registration(docPath, query, listener);
        Object snapshot = r.snapshot();
        r.last = signature(snapshot);
        registrations.add(r);
        post(r, snapshot);
        return r;
    }

    // ---- values ----

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put((String) e.getKey(), copy(e.getValue()));
            }
            return m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) value) {
                l.add(copy(o));
            }
            return l;
        }
        return value; // String, Long, Double, Boolean, Timestamp, null: immutable
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<?, ?> source, boolean deep) {
        for (Map.Entry<?, ?> e : source.entrySet()) {
            if (!(e.getKey() instanceof String)) {
                throw new IllegalArgumentException("Map keys must be strings, got " + e.getKey());
            }
            String key = (String) e.getKey();
            Object current = target.get(key);
            if (deep && e.getValue() instanceof Map && current instanceof Map) {
                mergeInto((Map<String, Object>) current, (Map<?, ?>) e.getValue(), true);
            } else {
                target.put(key, storable(e.getValue(), current));
            }
        }
    }

    /** The stored form of a written value: ints as Long, floats as Double, sentinels resolved. */
    private static Object storable(Object v, Object current) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float) {
            return ((Float) v).doubleValue();
        }
        if (v instanceof FieldValue) {
            Number inc = ((FieldValue) v).increment;
            // serverTimestamp takes this process's clock at the moment of the write, not a
            // server's clock.
            if (inc == null) {
                return Timestamp.now();
            }
            if (!(current instanceof Number)) {
                return inc;
            }
            if (current instanceof Long && inc instanceof Long) {
                return (Long) current + (Long) inc;
            }
            return ((Number) current).doubleValue() + inc.doubleValue();
        }
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            mergeInto(m, (Map<?, ?>) v, false);
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(storable(o, null));
            }
            return l;
        }
        throw new IllegalArgumentException("Unsupported value type for this stand-in: " + v.getClass().getName());
    }

    private static boolean valuesEqual(Object stored, Object wanted) {
        Object w = storable(wanted, null);
        if (stored instanceof Number && w instanceof Number) {
            if (stored instanceof Long && w instanceof Long) {
                return stored.equals(w);
            }
            return ((Number) stored).doubleValue() == ((Number) w).doubleValue();
        }
        return stored == null ? w == null : stored.equals(w);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return ((Long) a).compareTo((Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Lists and maps of the same rank compare as equal, so the document id decides their
        // order, whereas Firebase compares arrays element by element.
        return 0;
    }

    // ---- collections and listeners ----

    /** Documents whose parent is the collection, in id order. */
    private static Map<String, Map<String, Object>> children(String collectionPath) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.subMap(prefix, collectionPath + "0").entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    private static Object signature(Object snapshot) {
        if (snapshot instanceof DocumentSnapshot) {
            return Collections.singletonList(((DocumentSnapshot) snapshot).data);
        }
        List<Object> sig = new ArrayList<>();
        for (QueryDocumentSnapshot d : ((QuerySnapshot) snapshot).documents) {
            sig.add(Arrays.asList(d.id, d.data));
        }
        return sig;
    }

    private static void notifyListeners() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object snapshot = r.snapshot();
            Object sig = signature(snapshot);
            if (!sig.equals(r.last)) {
                r.last = sig;
                post(r, snapshot);
            }
        }
    }

    private static void post(final Registration r, final Object snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (r.active) {
                    ((EventListener<Object>) r.listener).onEvent(snapshot, null);
                }
            }
        });
    }

    private static final class Registration implements ListenerRegistration {
        final String docPath; // set for a document listener
        final Query query;    // set for a query listener
        final EventListener<?> listener;
        Object last;
        volatile boolean active = true;

        Registration(String docPath, Query query, EventListener<?> listener) {
            this.docPath = docPath;
            this.query = query;
            this.listener = listener;
        }

        Object snapshot() {
            return docPath != null ? FirestoreBackend.snapshot(docPath) : FirestoreBackend.query(query);
        }

        @Override
        public void remove() {
            synchronized (FirestoreBackend.class) {
                active = false;
                registrations.remove(this);
            }
        }
    }
}
