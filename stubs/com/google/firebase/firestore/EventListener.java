// Stand-in for Cloud Firestore's EventListener: receives each snapshot (or the error) of a query
// the in-memory Firestore stand-in watches.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
