// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database, not served):
// the app uses it only to mint keys (getReference(path).push().getKey()), which need no server.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
