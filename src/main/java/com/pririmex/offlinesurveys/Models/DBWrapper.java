/*
 * Gives the model code one interface over either a platform SQLite database or a SQLCipher
 * database. Each wrapper holds the one passed to its constructor, and every method forwards its
 * arguments to that database. The platform database is checked first, so the same query code
 * serves both the plain and the encrypted store.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririmex.offlinesurveys.QFramework.QLog;

public class DBWrapper {

    /**
     * Only the field set by the constructor used is non-null.
     */
    private SQLiteDatabase DB;
    private net.sqlcipher.database.SQLiteDatabase encryptedDB;

    public DBWrapper(SQLiteDatabase DB) {
        this.DB = DB;
    }
    public DBWrapper(net.sqlcipher.database.SQLiteDatabase encryptedDB) {
        this.encryptedDB = encryptedDB;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        if (DB != null) {
            return DB.insert(table, nullColumnHack, values);
        }
        return encryptedDB.insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        if (DB != null) {
            return DB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        return encryptedDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * As with the underlying APIs, setTransactionSuccessful must be called before endTransaction,
     * or the work is rolled back.
     */
    public void beginTransaction() {
        if (DB != null) {
            DB.beginTransaction();
        } else {
            encryptedDB.beginTransaction();
        }
    }

    public void endTransaction() {
        if (DB != null) {
            DB.endTransaction();
        } else {
            encryptedDB.endTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (DB != null) {
            DB.setTransactionSuccessful();
        } else {
            encryptedDB.setTransactionSuccessful();
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        if (DB != null) {
            return DB.delete(table, whereClause, whereArgs);
        }
        return encryptedDB.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (DB != null) {
            return DB.update(table, values, whereClause, whereArgs);
        }
        return encryptedDB.update(table, values, whereClause, whereArgs);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        if (DB != null) {
            return DB.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        }
        return encryptedDB.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public void execSQL(String query) {
        if (DB != null) {
            DB.execSQL(query);
        } else {
            encryptedDB.execSQL(query);
        }
    }

    public boolean isOpen() {
        if (DB != null) {
            return DB.isOpen();
        } else {
            return encryptedDB.isOpen();
        }
    }

    /**
     * Counts by fetching every row; errors count as 0.
     */
    public long queryNumEntries(String table, String selection, String[] selectionArgs){
        try {
            // A null selection counts every row of the table. selectionArgs fill the ? marks in
            // selection.
            Cursor c = query(table, null, selection, selectionArgs, null, null, null);
            int count = c.getCount();
            c.close();
            return count;
        } catch (Exception e) {
            QLog.printError(e);
            return 0;
        }
    }

}
