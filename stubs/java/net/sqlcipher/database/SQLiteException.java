// A small stand-in for SQLCipher's SQLiteException (see SQLiteDatabase: not encrypted here).
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
