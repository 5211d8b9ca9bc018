// A small stand-in for Firebase Realtime Database's DatabaseReference (not served by any registry
// here): a path into the in-memory FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Stores value (a POJO, Map, List, String, Number or Boolean; null removes) at this path. */
    public void setValue(Object value) {
        database.set(path, value == null ? null : database.gson.toJsonTree(value));
    }
}
