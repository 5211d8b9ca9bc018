// A small stand-in for Firebase Realtime Database's DatabaseException (not served by any registry
// here): thrown when a stored value cannot be converted to the requested class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
