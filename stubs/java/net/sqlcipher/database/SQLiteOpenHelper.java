// A small stand-in for SQLCipher's SQLiteOpenHelper (see SQLiteDatabase: this build's database is
// not encrypted). An android.database.sqlite.SQLiteOpenHelper opens, creates and upgrades the file;
// the file it makes is keyed with the password of that first open (see SQLiteDatabase). Later opens
// are not checked against the key here.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;
    private android.database.sqlite.SQLiteDatabase keyed;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    /** A connection new to this helper keys its file if the file has no key yet. */
    private synchronized SQLiteDatabase opened(android.database.sqlite.SQLiteDatabase db, String password) {
        if (keyed != db) {
            SQLiteDatabase.keyIfNew(db, password);
            keyed = db;
        }
        return wrap(db);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return opened(helper.getWritableDatabase(), password);
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return getWritableDatabase(password == null ? null : new String(password));
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return opened(helper.getReadableDatabase(), password);
    }

    public synchronized void close() {
        helper.close();
        wrapped = null;
        keyed = null;
    }
}
