// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document in a query result of the
// in-memory Firestore stand-in (it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
