// Stand-in for Cloud Firestore's QuerySnapshot: the documents a query of the in-memory Firestore
// stand-in matched, in query order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /** Id and stored data of each document, to tell whether a listener's result changed. */
    List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) rows.add(Arrays.asList(d.getId(), d.getData()));
        return rows;
    }
}
