/*
 * Reuses Database's schema and query code on a SQLCipher file. open builds a SQLCipher open
 * helper, opens its writable database with the given password, and wraps it in a DBWrapper stored
 * in the inherited DB field. The helper runs schema creation or upgrades only once the migration
 * is marked complete; until then the tables come from migrateData's export.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedDatabase extends Database {

    public static final String DATABASE_NAME = "EncryptedOfflineSurveysDB";

    private DBHelper dbHelper;

    public EncryptedDatabase(Context ctx) {
        super(ctx);
    }

    /**
     * Any exception from getWritableDatabase propagates to the caller, and openEncryptedDB catches
     * and returns it.
     */
    public Database open(String password) {
        dbHelper = new DBHelper(ctx);
        DB = new DBWrapper(dbHelper.getWritableDatabase(password));
        return this;
    }


    @Override
    public void close() {
        // Throws if open was never called, because dbHelper is still null.
        dbHelper.close();
    }

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Schema setup is skipped until the migration status is MIGRATION_COMPLETE.
            if (!DBMigration.isMigrationComplete()) return;
            Log.d("DBMigration", "onCreate called for encrypted DB");
            // initializeDB works through the inherited DB field, so that field must point at the
            // helper's database before the call.
            DB = new DBWrapper(db);
            initializeDB();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldDBVersion, int newDBVersion) {
            if (!DBMigration.isMigrationComplete()) return;
            DB = new DBWrapper(db);

            // upgradeDB receives the old version so it can apply the steps after it.
            upgradeDB(oldDBVersion);
        }

    }
}
