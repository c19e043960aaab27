// Stand-in for Cloud Firestore's Query: filters, order, cursor and limit over one collection of
// the in-memory Firestore stand-in, evaluated on the stored documents at each get() and on each
// change for snapshot listeners. Ordering follows Firestore: by the orderBy fields (documents
// without them are left out; an inequality field orders first when no orderBy is given), then by
// document id; values of different types order null < boolean < number < timestamp < string <
// geopoint < array < map.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Filters, sorts, applies the cursor and limits the documents of one collection synchronously in
 * memory on each get() or change, with no cache or server, and checks less of the query than
 * Firestore does.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final int EQUAL = 0, IN = 1, GREATER = 2, LESS_OR_EQUAL = 3;

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters = new ArrayList<>(); // {field, op, value}
    private final List<Object[]> orders = new ArrayList<>();  // {field, Direction}
    private long limit = -1;
    private DocumentSnapshot cursor;
    private boolean cursorInclusive;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        q.cursor = cursor;
        q.cursorInclusive = cursorInclusive;
        return q;
    }

    private Query where(String field, int op, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, op, FirebaseFirestore.store(value, null)});
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, EQUAL, value);
    }

    /**
     * An empty list matches no document here, whereas Firestore throws for an empty 'in' list.
     */
    public Query whereIn(String field, List<?> values) {
        return where(field, IN, values);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, GREATER, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, LESS_OR_EQUAL, value);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orders.add(new Object[]{field, direction});
        return q;
    }

    /**
     * A limit of zero gives no documents and a negative one removes the limit; Firestore throws
     * for any limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Query startAt(DocumentSnapshot snapshot) {
        return cursor(snapshot, true);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return cursor(snapshot, false);
    }

    private Query cursor(DocumentSnapshot snapshot, boolean inclusive) {
        Query q = copy();
        q.cursor = snapshot;
        q.cursorInclusive = inclusive;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, listener);
    }

    /** Evaluates the query on the stored documents. */
    QuerySnapshot run() {
        List<Object[]> order = new ArrayList<>(orders);
        if (order.isEmpty()) {
            for (Object[] f : filters) {
                if ((int) f[1] >= GREATER) {
                    order.add(new Object[]{f[0], Direction.ASCENDING});
                    break;
                }
            }
        }
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : db.children(path)) {
            if (matches(e.getValue(), order)) docs.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        }
        boolean descending = !order.isEmpty() && order.get(order.size() - 1)[1] == Direction.DESCENDING;
        Comparator<DocumentSnapshot> comparator = (a, b) -> {
            for (Object[] o : order) {
                int c = compare(a.raw((String) o[0]), b.raw((String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return descending ? -c : c;
        };
        docs.sort(comparator);
        if (cursor != null) {
            docs.removeIf(d -> {
                int c = comparator.compare(d, cursor);
                return cursorInclusive ? c < 0 : c <= 0;
            });
        }
        if (limit >= 0 && docs.size() > limit) docs = docs.subList(0, (int) limit);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot d : docs) result.add((QueryDocumentSnapshot) d);
        return new QuerySnapshot(result);
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] o : order) {
            if (FirebaseFirestore.lookup(data, (String) o[0]) == FirebaseFirestore.MISSING) return false;
        }
        for (Object[] f : filters) {
            Object value = FirebaseFirestore.lookup(data, (String) f[0]);
            if (value == FirebaseFirestore.MISSING) return false;
            boolean ok;
            switch ((int) f[1]) {
                case EQUAL:
                    ok = same(value, f[2]);
                    break;
                case IN:
                    ok = false;
                    for (Object candidate : (List<?>) f[2]) ok |= same(value, candidate);
                    break;
                case GREATER:
                    ok = rank(value) == rank(f[2]) && compare(value, f[2]) > 0;
                    break;
                default:
                    ok = rank(value) == rank(f[2]) && compare(value, f[2]) <= 0;
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof GeoPoint) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                // Longs are compared as doubles, so whole numbers above 2^53 that differ can
                // compare equal.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                GeoPoint ga = (GeoPoint) a, gb = (GeoPoint) b;
                int c = Double.compare(ga.getLatitude(), gb.getLatitude());
                return c != 0 ? c : Double.compare(ga.getLongitude(), gb.getLongitude());
            // Lists and maps all compare equal here, so they fall back to document id, while
            // Firestore orders arrays element by element and maps by their entries.
            default:
                return 0;
        }
    }
}
