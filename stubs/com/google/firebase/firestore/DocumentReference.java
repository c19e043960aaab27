// Stand-in for Cloud Firestore's DocumentReference: the path of one document of the in-memory
// Firestore stand-in, with its reads and writes. update() takes dotted field paths and fails
// (FirebaseFirestoreException) when the document does not exist.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path, db.read(path)));
    }

    public Task<Void> set(Object data) {
        return db.set(path, data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return db.set(path, data, true);
    }

    public Task<Void> update(Map<String, Object> data) {
        return db.update(path, data);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return db.update(path, data);
    }

    public Task<Void> delete() {
        return db.delete(path);
    }
}
