// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served): an in-memory
// document database for the process. Documents live in collections and subcollections by path;
// set (optionally merging), update, delete, add and get work on them, queries are evaluated on the
// stored data, and snapshot listeners hear every change on the main thread. Values are stored as
// Firestore stores them: whole numbers as Long, other numbers as Double, dates as Timestamp,
// FieldValue.serverTimestamp() as the time of the write. Tasks are completed at once, so their
// listeners run on the main thread and Tasks.await works from a background thread.
// FirestoreSeed loads documents from JSON and clears the store.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();
    /** Returned by lookup for a field the document does not have. */
    static final Object MISSING = new Object();

    /** Document path -> fields. A stored map is never changed: each write stores a new copy. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private long lastWriteMicros;

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, path(documentPath, false));
    }

    /** Joins the non-empty segments; a collection path has an odd count, a document path an even one. */
    static String path(String raw, boolean collection) {
        List<String> parts = new ArrayList<>();
        for (String part : raw.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        if (parts.isEmpty() || (parts.size() % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " path: " + raw);
        }
        return String.join("/", parts);
    }

    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    // ---- reads

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    /** The documents directly inside a collection, ordered by id. */
    synchronized List<Map.Entry<String, Map<String, Object>>> children(String collectionPath) {
        String prefix = collectionPath + "/";
        List<Map.Entry<String, Map<String, Object>>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0) result.add(e);
        }
        return result;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object lookup(Map<String, Object> data, String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return MISSING;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** A copy of a stored value that callers may change (maps are HashMaps, lists ArrayLists). */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }

    /** A caller's value as Firestore stores it; serverTimestamp() becomes now. */
    static Object store(Object value, Timestamp now) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof GeoPoint) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof FieldValue) return now;
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), store(e.getValue(), now));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(store(item, now));
            return list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    // ---- writes

    /** The time of a write; strictly increasing, so server timestamps order writes. */
    private Timestamp writeTime() {
        long micros = Math.max(System.currentTimeMillis() * 1000L, lastWriteMicros + 1);
        lastWriteMicros = micros;
        return new Timestamp(micros / 1000000L, (int) (micros % 1000000L) * 1000);
    }

    @SuppressWarnings("unchecked")
    Task<Void> set(String path, Object data, boolean merge) {
        if (!(data instanceof Map)) throw new IllegalArgumentException("Document data must be a Map: " + data);
        synchronized (this) {
            Timestamp now = writeTime();
            Map<String, Object> stored = documents.get(path);
            Map<String, Object> doc;
            if (merge && stored != null) {
                doc = (Map<String, Object>) copy(stored);
                mergeInto(doc, (Map<?, ?>) data, now);
            } else {
                doc = (Map<String, Object>) store(data, now);
            }
            documents.put(path, doc);
        }
        changed();
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<?, ?> fields, Timestamp now) {
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map && target.get(key) instanceof Map) {
                mergeInto((Map<String, Object>) target.get(key), (Map<?, ?>) e.getValue(), now);
            } else {
                target.put(key, store(e.getValue(), now));
            }
        }
    }

    /** Sets each dotted field path; the document must exist. */
    @SuppressWarnings("unchecked")
    Task<Void> update(String path, Map<String, Object> fields) {
        synchronized (this) {
            Map<String, Object> stored = documents.get(path);
            if (stored == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            Timestamp now = writeTime();
            Map<String, Object> doc = (Map<String, Object>) copy(stored);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> target = doc;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!(target.get(parts[i]) instanceof Map)) target.put(parts[i], new LinkedHashMap<String, Object>());
                    target = (Map<String, Object>) target.get(parts[i]);
                }
                target.put(parts[parts.length - 1], store(e.getValue(), now));
            }
            documents.put(path, doc);
        }
        changed();
        return Tasks.forResult(null);
    }

    Task<Void> delete(String path) {
        synchronized (this) {
            documents.remove(path);
        }
        changed();
        return Tasks.forResult(null);
    }

    /** Empties the store and drops every listener (FirestoreSeed.reset). */
    void clear() {
        for (Watch watch : watches) watch.active = false;
        watches.clear();
        synchronized (this) {
            documents.clear();
        }
    }

    // ---- snapshot listeners

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(query, listener);
        watches.add(watch);
        watch.check();
        return () -> {
            watch.active = false;
            watches.remove(watch);
        };
    }

    private void changed() {
        for (Watch watch : watches) watch.check();
    }

    /** One listener: it hears the query's result at once and again whenever the result changes. */
    private static final class Watch {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;
        private List<Object> last;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        synchronized void check() {
            QuerySnapshot snapshot = query.run();
            List<Object> rows = snapshot.rows();
            if (rows.equals(last)) return;
            last = rows;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }
    }
}
