/*
 * Drives the copy of the plain SQLite database into a SQLCipher-encrypted one and tracks its
 * progress in the default SharedPreferences. migrateData exports all data into the encrypted file
 * and records DATA_MIGRATED. verifyMigration then walks responses, surveys, users, contacts and
 * mailing lists in both databases side by side and records MIGRATION_VERIFIED, and
 * completeMigration sets the final status. Other helpers open the encrypted database with the
 * password from CryptionTools, archive or delete database files so the migration can restart, and
 * keep an in-memory log that can be posted to a remote survey endpoint. The static log buffer and
 * the progress counters are shared across calls.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pririmex.offlinesurveys.Models.Iterators.CloseableIterator;
import com.pririmex.offlinesurveys.Models.Iterators.ContactIterator;
import com.pririmex.offlinesurveys.Models.Iterators.MailingListIterator;
import com.pririmex.offlinesurveys.Models.Iterators.QUserIterator;
import com.pririmex.offlinesurveys.Models.Iterators.ResponseIterator;
import com.pririmex.offlinesurveys.Models.Iterators.SurveyIterator;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.ViewControllers.MigrationActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DBMigration {

    /**
     * Ordered status values stored as ints. A key that was never written reads as NOT_STARTED.
     */
    public class MigrationStatus {
        public static final int NOT_STARTED = 0;
        public static final int DATA_MIGRATED = 1;
        public static final int MIGRATION_VERIFIED = 2;
        public static final int MIGRATION_COMPLETE = 3;
    }

    /**
     * Two independent status keys. In this class DISK_MIGRATION_STATUS is only compared with and
     * set to MIGRATION_COMPLETE.
     */
    private static final String MIGRATION_STATUS = "migration_status";
    private static final String DISK_MIGRATION_STATUS = "disk_migration_status";

    private static int getStatus(String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(QApplication.context);
        return sp.getInt(key, MigrationStatus.NOT_STARTED);
    }

    private static void commitStatus(String key, int status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QApplication.context).edit();
        editor.putInt(key, status);
        // commit writes synchronously, so the new status is stored before the next migration step
        // runs.
        editor.commit();
    }

    public static boolean isReadyToVerify() {
        return getStatus(MIGRATION_STATUS) == MigrationStatus.DATA_MIGRATED;
    }

    public static boolean isMigrationComplete() {
        return getStatus(MIGRATION_STATUS) == MigrationStatus.MIGRATION_COMPLETE;
    }

    public static boolean isDiskMigrationComplete() {
        return getStatus(DISK_MIGRATION_STATUS) == MigrationStatus.MIGRATION_COMPLETE;
    }

    public static void resetMigration() {
        commitStatus(MIGRATION_STATUS, MigrationStatus.NOT_STARTED);
    }

    public static void completeMigration() {
        commitStatus(MIGRATION_STATUS, MigrationStatus.MIGRATION_COMPLETE);
    }

    public static void completeDiskMigration() {
        commitStatus(DISK_MIGRATION_STATUS, MigrationStatus.MIGRATION_COMPLETE);
    }

    /**
     * Null-safe, so callers can test a database object that was never created.
     */
    public static boolean isOpen(EncryptedDatabase encryptedDB) {
        return encryptedDB != null && encryptedDB.isOpen();
    }

    /**
     * Opens the plain database with an empty key, which SQLCipher treats as unencrypted. It then
     * attaches the encrypted file under the given key and uses sqlcipher_export to copy schema and
     * data into it. On any error it only logs and returns, leaving the status unchanged so
     * isReadyToVerify stays false.
     */
    public static void migrateData(String key) {
        log("migrating data...");
        File unencrypted = QApplication.context.getDatabasePath(Database.DATABASE_NAME);
        File encrypted = QApplication.context.getDatabasePath(EncryptedDatabase.DATABASE_NAME);

        net.sqlcipher.database.SQLiteDatabase db = null;
        try {
            db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(unencrypted, "", null);
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", encrypted.getAbsolutePath(), key));
            db.rawExecSQL("select sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted");
            db.close();
        } catch (Exception ex) {
            log("Error during migration: " + ex.getMessage(), ex);
            if (db != null) {
                db.close();
            }
            return;
        }
        // Reached only after all three statements and the close succeeded.
        commitStatus(MIGRATION_STATUS, MigrationStatus.DATA_MIGRATED);
    }

    /**
     * Shared progress counters; completedRows is a float for the percentage division and is reset
     * with totalRows for each verification.
     */
    private static long totalRows;
    private static float completedRows;

    /**
     * Compares two iterators pair by pair in order, throwing failMessage on a length mismatch or
     * an unequal pair. Surveys use deepEquals and every other type uses equals. Both iterators are
     * closed however the loop ends.
     */
    private static <T> void verifyIterators(CloseableIterator<T> dbIterator,
                                            CloseableIterator<T> encryptedDbIterator,
                                            String failMessage,
                                            MigrationActivity.MigrationTask task) throws Exception {
        try {
            Object dbObj;
            Object encryptedObj;
            while(dbIterator.hasNext() || encryptedDbIterator.hasNext()) {
                // One side running out before the other means a row is missing on one side.
                if (dbIterator.hasNext() != encryptedDbIterator.hasNext())
                    throw new Exception(failMessage);
                dbObj = dbIterator.next();
                encryptedObj = encryptedDbIterator.next();
                if (dbObj instanceof Survey) {
                    if (!((Survey) dbObj).deepEquals(encryptedObj))
                        throw new Exception(failMessage);
                }
                else if (!dbObj.equals(encryptedObj))
                    throw new Exception(failMessage);
                completedRows++;
                // For example, 50 of 200 rows gives (int)(0.25 * 100) = 25.
                task.setProgress((int) ((completedRows / totalRows) * 100));
            }
        } finally {
            dbIterator.close();
            encryptedDbIterator.close();
        }
    }

    /**
     * Removes the encrypted DB and the password file so the next first open generates a fresh
     * password. Status returns to NOT_STARTED even if a deletion throws.
     */
    public static void deleteEncryptedDBFilesAndRestart() {
        try {
            File encrypted = QApplication.context.getDatabasePath(EncryptedDatabase.DATABASE_NAME);
            if (encrypted.exists()) {
                encrypted.delete();
            }
            File encryptedPassword = new File(CryptionTools.getDBPasswordPath());
            if (encryptedPassword.exists()) {
                encryptedPassword.delete();
            }
        } catch (Exception ex) {
            log("Error restarting migration: " + ex.getMessage(), ex);
        } finally {
            resetMigration();
        }
    }

    public static void deleteUnencryptedDB() {
        try {
            File unencrypted = QApplication.context.getDatabasePath(Database.DATABASE_NAME);
            if (unencrypted.exists()) {
                unencrypted.delete();
            }
        } catch (Exception ex) {
            log("Error cleaning up unencrypted DB: " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks five tables in a fixed order under one progress bar. totalRows is the unencrypted
     * DB's count over all tables, and completedRows keeps growing across tables. The first
     * mismatch or error returns false without changing the status. Progress is set to 100 in
     * either case.
     */
    public static boolean verifyMigration(Database unencrypted, EncryptedDatabase encrypted, MigrationActivity.MigrationTask task) {

        try {
            totalRows = unencrypted.getTotalRowCount(Database.TABLE_ALL_FLAG);
            completedRows = 0;
            log("Verifying responses...");
            task.setStatusText(R.string.DBMigration_verifying_responses);
            ResponseIterator unencryptedResponseIterator = new ResponseIterator(unencrypted);
            ResponseIterator encryptedResponseIterator = new ResponseIterator(encrypted);
            verifyIterators(
                    unencryptedResponseIterator,
                    encryptedResponseIterator,
                    "Failed response migration verification",
                    task);

            log("Verifying surveys...");
            task.setStatusText(R.string.DBMigration_verifying_surveys);
            SurveyIterator unencryptedSurveyIterator = new SurveyIterator(unencrypted);
            SurveyIterator encryptedSurveyIterator = new SurveyIterator(encrypted);
            verifyIterators(
                    unencryptedSurveyIterator,
                    encryptedSurveyIterator,
                    "Failed survey migration verification",
                    task);

            log("Verifying users...");
            task.setStatusText(R.string.DBMigration_verifying_users);
            QUserIterator unencryptedQUserIterator = new QUserIterator(unencrypted);
            QUserIterator encryptedQUserIterator = new QUserIterator(encrypted);
            verifyIterators(
                    unencryptedQUserIterator,
                    encryptedQUserIterator,
                    "Failed user migration verification",
                    task);

            log("Verifying contacts...");
            task.setStatusText(R.string.DBMigration_verifying_contacts);
            ContactIterator unencryptedContactIterator = new ContactIterator(unencrypted);
            ContactIterator encryptedContactIterator = new ContactIterator(encrypted);
            verifyIterators(
                    unencryptedContactIterator,
                    encryptedContactIterator,
                    "Failed contact migration verification",
                    task);

            log("Verifying mailing lists...");
            task.setStatusText(R.string.DBMigration_verifying_mailing_lists);
            MailingListIterator unencryptedMailingListIterator = new MailingListIterator(unencrypted);
            MailingListIterator encryptedMailingListIterator = new MailingListIterator(encrypted);
            verifyIterators(
                    unencryptedMailingListIterator,
                    encryptedMailingListIterator,
                    "Failed mailing list migration verification",
                    task);

        } catch (Exception ex) {
            log("Error verifying migration: " + ex.getMessage(), ex);
            return false;
        } finally {
            task.setProgress(100);
        }

        commitStatus(MIGRATION_STATUS, MigrationStatus.MIGRATION_VERIFIED);
        return true;
    }

    /**
     * Reports a failed open by returning its exception rather than throwing. Returns null
     * otherwise, including when encryption isn't used, when the encrypted file is absent on a
     * later open, or when no password can be read (the DB then stays closed).
     */
    public static Exception openEncryptedDB(EncryptedDatabase encrypted, boolean firstOpen) {
        if (!CryptionTools.useEncryptedDB()) {
            return null;
        }
        // Closing first lets this method be called again to reopen with the current password.
        if(encrypted.isOpen()) {
            encrypted.close();
        }

        if (firstOpen) {
            CryptionTools.prepareDBProtection();
        }

        File encryptedDB = QApplication.context.getDatabasePath(EncryptedDatabase.DATABASE_NAME);
        // Opening through the helper would create the file, so a missing encrypted DB is only
        // created on the first open.
        if (!firstOpen && !encryptedDB.exists()) {
            return null;
        }
        String dbPassword = CryptionTools.getDBPassword();
        if (dbPassword != null) {
            try {
                encrypted.open(dbPassword);
            } catch (Exception e) {
                log("Failed to open encrypted DB: " + e.getMessage(), e);
                return e;
            }
        }
        return null;
    }

    /**
     * Shared by both log methods. logBuffer collects every line until getAndClearLog swaps in a
     * new buffer.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd::HH:mm:ss");
    private static StringWriter logBuffer = new StringWriter();

    /**
     * Posts the accumulated log and a success flag from a background AsyncTask. The log is cleared
     * before the network check, so entries taken while offline are not sent. Errors here go to
     * logcat only, not to the log buffer.
     */
    public static void submitMigrationSurvey(final boolean success) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String log = DBMigration.getAndClearLog();
                    if (Utils.isNetworkOnline(QApplication.context)) {
                        JSONObject jsonObject = new JSONObject();
                        JSONObject platformData = new JSONObject();
                        // Platform answer fields 1 to 4: OS name, the os.version system property,
                        // a fixed app version string, and manufacturer/device/model. QID2 is "1"
                        // for success and "2" for failure.
                        platformData.put("1", "Android");
                        platformData.put("2", System.getProperty("os.version"));
                        platformData.put("3", "1.14.7");
                        platformData.put("4", Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL);
                        jsonObject.put("QID1", platformData);
                        jsonObject.put("QID2", success ? "1" : "2");
                        jsonObject.put("QID3", log);
                        // The whole JSON answer is URL-encoded into a single query parameter.
                        Utils.getDataFromUrl("https://survey.example/SE?Q_PostResponse=TRUE&SurveyID=SURVEY_ID_PLACEHOLDER&QR=" + URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                    }
                } catch (Exception ex) {
                    Log.d("DBMigration", "Error submitting survey: " + ex.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Renames the password file and the encrypted DB by appending '-' and the current epoch
     * milliseconds, so both backups share one suffix. A missing file counts as backed up:
     * backupPassword is set true explicitly, and backupDB starts true.
     */
    public static boolean backupEncryptedFiles(Context context) {

        File passwordFile = new File(CryptionTools.getDBPasswordPath());
        File encryptedDB = context.getDatabasePath(EncryptedDatabase.DATABASE_NAME).getAbsoluteFile();

        long current = new Date().getTime();

        boolean success = true;
        boolean backupPassword = false;
        boolean backupDB = true;
        try {
            if (passwordFile.exists()) {
                backupPassword = passwordFile.renameTo(new File(CryptionTools.getDBPasswordPath() + "-" + current));
            } else {
                log("Password file not found");
                backupPassword = true;
            }
            if (encryptedDB.exists()) {
                backupDB = encryptedDB.renameTo(new File(context.getDatabasePath(EncryptedDatabase.DATABASE_NAME).getAbsolutePath() + "-" + current));
            } else {
                log("DB file not found");
            }
        } catch (Exception e) {
            log("Error backing up files: " + e.getMessage(), e);
            backupDB = false;
            success = false;
        }



        // success turns false only after an exception. A failed renameTo shows up in
        // backupPassword or backupDB instead.
        if (success && backupPassword && backupDB) {
            DBMigration.log("Failed to use password to load encryptedDB. Archiving it and starting over.");
            return true;
        } else {
            DBMigration.log(String.format("Failed to backup encrypted DB files. Password: %s DB: %s", backupPassword, backupDB));
            return false;
        }

    }

    /**
     * Each line goes both to stdout and to logBuffer with a timestamp.
     */
    public static void log(String str) {
        System.out.println(dateFormat.format(new Date()) + " [DBMigration] " + str);
        logBuffer.append(dateFormat.format(new Date()) + " [DBMigration] " + str + "\n");
    }

    /**
     * Writes the message, then the full stack trace, to both outputs.
     */
    public static void log(String str, Exception ex) {
        log(str);
        StringWriter stackTraceWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTraceWriter));
        String stacktrace = stackTraceWriter.toString();
        System.out.println(dateFormat.format(new Date()) + " [DBMigration] [StackTrace] " + stacktrace);
        logBuffer.append(dateFormat.format(new Date()) + " [DBMigration] [StackTrace] " + stacktrace + "\n");
    }

    /**
     * Swapping in a new StringWriter empties the buffer for the next run.
     */
    public static String getAndClearLog() {
        String migration = logBuffer.toString();
        logBuffer = new StringWriter();
        return migration;
    }

}
