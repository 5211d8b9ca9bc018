// A small stand-in for Firebase Realtime Database's DatabaseError (not served by any registry here).
// The in-memory database never cancels a listener, so nothing creates one here; the type is what
// ValueEventListener.onCancelled receives.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
