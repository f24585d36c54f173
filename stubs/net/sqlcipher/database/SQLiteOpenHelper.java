package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's open helper (its native library cannot load here): the platform's
 * helper opens the file, the password is not used, and onCreate / onUpgrade receive this
 * package's SQLiteDatabase. A full disk surfaces as this package's SQLiteFullException.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        try {
            // Each call wraps anew, giving distinct objects, while SQLCipher's helper returns its
            // one cached open database.
            return new SQLiteDatabase(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteFullException e) {
            throw new SQLiteFullException(e.getMessage());
        }
    }

    public void close() {
        helper.close();
    }
}
