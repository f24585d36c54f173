package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's database class: SQLCipher's native library cannot load on the JVM
 * here, so this keeps the members the app calls over the platform's android.database.sqlite,
 * without encryption. rawExecSQL does what the migration gives it: ATTACH ... KEY attaches the
 * file (the key is not used), sqlcipher_export copies the schema and every row into the attached
 * database, DETACH detaches.
 */
public class SQLiteDatabase {

    /** The cursor factory type that callers pass null for. */
    public interface CursorFactory {
    }

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+DATABASE\\s+'[^']*'\\s+AS\\s+\\w+)\\s+KEY\\s+'[^']*'\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*select\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*$");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // Nothing to load: the platform's SQLite does the work.
    }

    /**
     * The password is ignored, so a wrong one never fails here; SQLCipher fails on the first read
     * with a wrong key.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /** Copies the main database's tables, indexes, rows and user_version into the attached one. */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' ORDER BY type = 'index'", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        for (String[] object : objects) {
            String type = object[0].toUpperCase(Locale.US);
            String createSql = object[2].replaceFirst("(?i)^\\s*CREATE\\s+((UNIQUE\\s+)?" + type + ")\\s+(IF\\s+NOT\\s+EXISTS\\s+)?",
                    "CREATE $1 IF NOT EXISTS " + target + ".");
            db.execSQL(createSql);
            if (type.equals("TABLE")) {
                db.execSQL("INSERT INTO " + target + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
            }
        }
        db.execSQL("PRAGMA " + target + ".user_version = " + db.getVersion());
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
