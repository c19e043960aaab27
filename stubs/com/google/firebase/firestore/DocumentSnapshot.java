// Stand-in for Cloud Firestore's DocumentSnapshot: one document of the in-memory Firestore
// stand-in as it was when read (or a missing document). Field names may be dotted paths into
// nested maps; the typed getters throw when the stored value has another type, as Firestore does.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, @Nullable Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && FirebaseFirestore.lookup(data, field) != FirebaseFirestore.MISSING;
    }

    /** The stored value itself (not to be changed), or null. */
    Object raw(String field) {
        Object value = data == null ? null : FirebaseFirestore.lookup(data, field);
        return value == FirebaseFirestore.MISSING ? null : value;
    }

    @Nullable
    public Object get(String field) {
        return FirebaseFirestore.copy(raw(field));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = raw(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Nullable
    public String getString(String field) {
        return typed(field, String.class);
    }

    @Nullable
    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    @Nullable
    public Long getLong(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.longValue();
    }

    @Nullable
    public Double getDouble(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.doubleValue();
    }

    @Nullable
    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    @Nullable
    public Date getDate(String field) {
        Timestamp value = getTimestamp(field);
        return value == null ? null : value.toDate();
    }

    @Nullable
    public GeoPoint getGeoPoint(String field) {
        return typed(field, GeoPoint.class);
    }
}
