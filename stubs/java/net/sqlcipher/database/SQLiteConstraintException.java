// A small stand-in for SQLCipher's SQLiteConstraintException (see SQLiteDatabase: not encrypted
// here). The stand-in database turns android's constraint failures into this one.
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message) {
        super(message);
    }
}
