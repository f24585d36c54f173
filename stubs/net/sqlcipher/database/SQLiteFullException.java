package net.sqlcipher.database;

/** Stand-in for SQLCipher's disk-full exception (SQLCipher's native library cannot load here). */
public class SQLiteFullException extends android.database.sqlite.SQLiteException {
    public SQLiteFullException(String message) {
        super(message);
    }
}
