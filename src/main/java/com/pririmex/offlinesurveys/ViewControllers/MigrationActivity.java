/*
 * Moves the app's data from the plain Database into an EncryptedDatabase when encryption is in
 * use, and reports the outcome as a bit set in the static status and in the activity result.
 * onCreate chooses the path. It finishes at once when encryption is off, runs MigrationTask when
 * data migration isn't complete, and runs DiskMigrationTask when only the disk step remains. When
 * the migrated encrypted DB won't open, it backs up and migrates again. MigrationTask works on a
 * background thread and, in onPostExecute, replaces QApplication.database with the encrypted or
 * the plain database depending on status. Both tasks share status, QApplication.database and the
 * progress bar.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.CryptionTools;
import com.pririmex.offlinesurveys.Models.DBMigration;
import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.EncryptedDatabase;
import com.pririmex.offlinesurveys.Models.Iterators.ResponseIterator;
import com.pririmex.offlinesurveys.Models.Iterators.SurveyIterator;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.R;

import net.sqlcipher.database.SQLiteFullException;

public class MigrationActivity extends Activity {

    /**
     * Each code except success is its own bit, so several can be ORed into status and tested with
     * masks; a remigration whose backup failed is 1|8|16 = 25.
     */
    public static final int MIGRATION_SUCCESSFUL = 0;
    public static final int MIGRATION_FAILED = 1;
    public static final int MIGRATION_FAILED_NO_SPACE = 2;
    public static final int MIGRATION_FAILED_VERIFICATION = 4;
    public static final int MIGRATION_REMIGRATED = 8;
    public static final int MIGRATION_BACKUP_FAILED = 16;

    /**
     * Static, so the outcome can be read through isRemigration and failedMigration after the
     * activity ends; it is written both on the UI thread and from MigrationTask's background
     * thread.
     */
    public static int status = 0;

    ProgressBar progressBar;
    TextView statusText;

    /**
     * Tests only bit 8; status 25 gives 25 & 8 = 8, so true.
     */
    public static boolean isRemigration() {
        return (status & MIGRATION_REMIGRATED)==MIGRATION_REMIGRATED;
    }
    /**
     * Each failure branch in this class sets bit 1 along with its specific reason, so this bit
     * alone tells whether the attempt failed.
     */
    public static boolean failedMigration() { return (status & MIGRATION_FAILED)==MIGRATION_FAILED; }

    /**
     * Posts the change to the UI thread, so the background task can call it safely.
     */
    public void setStatusText(final TextView view, final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(resId);
            }
        });
    }

    private void migrate(boolean isRemigration) {
        // Set up tasks (need to start with UNencrypted DB then move to Encrypted)
        try {
            DBMigration.log("Starting migration...");
            // A new attempt starts with no flags from an earlier one in this process.
            status = MIGRATION_SUCCESSFUL;
            Database database = QApplication.database;
            // The source must be unencrypted, so an encrypted instance is closed and a plain
            // Database is opened in its place; this is a local swap, and QApplication.database
            // stays unchanged until onPostExecute.
            if (database instanceof EncryptedDatabase) {
                if(database.isOpen()) {
                    database.close();
                }
                database = new Database(QApplication.context);
                database.open();
            }
            EncryptedDatabase encryptedDB = new EncryptedDatabase(QApplication.context);
            MigrationTask task = new MigrationTask(database, encryptedDB, isRemigration);
            // The thread pool executor lets the task run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            DBMigration.log("Error starting background thread for migration: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CryptionTools.useEncryptedDB()) {
            // Encrypted DB not in use, nothing to migrate
            status = MIGRATION_SUCCESSFUL;
            setResult(MIGRATION_SUCCESSFUL);
            finish();
        } else {
            setContentView(R.layout.migration_ongoing);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            statusText = (TextView) findViewById(R.id.migrationStatus);

            // A WebView is used to play the animated GIF from the assets folder.
            WebView spinner = (WebView)findViewById(R.id.migrating_gif);
            spinner.loadUrl("file:///android_asset/xm-loading-dots-large.gif");

            // Returning true consumes every touch, so the WebView can't be scrolled or zoomed.
            findViewById(R.id.migrating_gif).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // Consume touch events
                }
            });
            if (!DBMigration.isMigrationComplete()) {
                migrate(false);
            } else {
                // Ensure DB open before disk migration
                QApplication.database = new EncryptedDatabase(QApplication.context);
                // isOpen below checks whether this open succeeded.
                DBMigration.openEncryptedDB((EncryptedDatabase) QApplication.database, false);
                if (QApplication.database.isOpen()) {
                    status = MIGRATION_SUCCESSFUL;
                    setResult(MIGRATION_SUCCESSFUL);
                    // The disk step is tracked apart from the data migration, so a run interrupted
                    // during the disk step resumes here on the next launch.
                    if (!DBMigration.isDiskMigrationComplete()) {
                        try {
                            setStatusText(statusText, R.string.DBMigration_migrating_files);
                            DiskMigrationTask task = new DiskMigrationTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            DBMigration.log("Error starting background thread for disk migration: " + e.getMessage(), e);
                        }
                    } else {
                        finish();
                    }
                } else {
                    // Migration is marked complete but the encrypted DB won't open, so the
                    // encrypted files are backed up and migration runs again from the plain DB
                    // with the REMIGRATED flag.
                    DBMigration.log("Failed to open DB for complete migration");
                    if (DBMigration.backupEncryptedFiles(QApplication.context)) {
                        DBMigration.log("Automatic backup generated");
                        migrate(true);
                    } else {
                        DBMigration.log("Automatic backup failed");
                        // Without a backup no remigration is attempted, and result code 25 is
                        // returned.
                        status = MIGRATION_FAILED | MIGRATION_REMIGRATED | MIGRATION_BACKUP_FAILED;
                        setResult(status);
                        finish();
                    }
                }
            }
        }
    }

    public class MigrationTask extends AsyncTask<Void, Integer, Void> {

        Database database;
        EncryptedDatabase encryptedDB;

        /**
         * Sets bit 8 on the shared status; migrate() has just reset status, so the flags come only
         * from this attempt.
         */
        public MigrationTask(Database database, EncryptedDatabase encryptedDB, boolean isRemigration) {
            this.database = database;
            this.encryptedDB = encryptedDB;
            if (isRemigration) {
                status |= MIGRATION_REMIGRATED;
            }
        }
        /**
         * These members are reachable by verifyMigration, which receives this task, so it can
         * report progress and status without touching the views.
         */
        public void setProgress(int progress) {
            publishProgress(progress);
        }
        public int getProgress() { return progressBar.getProgress(); }

        protected void onProgressUpdate(Integer... value) {
            progressBar.setProgress(value[0]);
        }

        public void setStatusText(int resId) {
            MigrationActivity.this.setStatusText(statusText, resId);
        }

        /**
         * Passing a null receiver returns the current sticky ACTION_DEVICE_STORAGE_LOW broadcast,
         * or null if none, so a non-null result means storage is low.
         */
        private boolean checkStorage() {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            Intent i = registerReceiver(null, iFilter);
            return i!=null;
        }

        protected Void doInBackground(Void... params) {
            // Low storage stops the attempt with status 3 (NO_SPACE|FAILED) and reports an
            // unsuccessful migration before anything is touched.
            if (checkStorage()) {
                status |= (MIGRATION_FAILED_NO_SPACE | MIGRATION_FAILED);
                DBMigration.log("Not migrating. Low storage on device.");
                DBMigration.submitMigrationSurvey(false);
                return null;
            }

            // Setup Encrypted DB
            DBMigration.deleteEncryptedDBFilesAndRestart();

            // Errors come back as a returned exception instead of being thrown. A
            // SQLiteFullException sets status 3 and any other sets status 1; both return before
            // the cleanup and survey below.
            Exception openException = DBMigration.openEncryptedDB(encryptedDB, true);
            if (openException!=null) {
                if(openException instanceof SQLiteFullException) { // This is thrown if there isn't enough disk space.
                    status |= (MIGRATION_FAILED_NO_SPACE | MIGRATION_FAILED);
                } else {
                    status |= MIGRATION_FAILED;
                }
                return null;
            } else {
                // Opening without an exception is not taken as enough; the DB must also report
                // open.
                if (DBMigration.isOpen(encryptedDB)) {
                    DBMigration.migrateData(CryptionTools.getDBPassword());
                    // When this is false, no flag is added and completeMigration is not called
                    // here.
                    if (DBMigration.isReadyToVerify()) {
                        DBMigration.log("ready to verify...");
                        if (DBMigration.verifyMigration(database, encryptedDB, this)) {
                            DBMigration.log("migration verified");
                            DBMigration.completeMigration();
                        } else {
                            DBMigration.log("verification failed");
                            status |= (MIGRATION_FAILED_VERIFICATION | MIGRATION_FAILED);
                        }
                    }
                } else{
                    DBMigration.log("Failed to open encrypted DB");
                    status |= MIGRATION_FAILED;
                }
            }
            // Failures while closing are only logged and don't change status.
            try {
                if (database.isOpen()) {
                    database.close();
                }
                if (encryptedDB.isOpen()) {
                    encryptedDB.close();
                }
            } catch (Exception e) {
                DBMigration.log("Failed doInBackground cleanup: " + e.getMessage(), e);
            } finally {
                // Sits in finally, so the result is submitted even when closing throws.
                DBMigration.submitMigrationSurvey(!failedMigration());
            }
            return null;
        }

        /**
         * Runs on the UI thread. For a remigration, completeMigration is called even when this
         * attempt failed.
         */
        protected void onPostExecute(Void result) {
            if (isRemigration()) {
                DBMigration.completeMigration();
            }
            // Success switches the whole app to the encrypted DB; failure reopens the plain
            // Database as the app-wide one.
            if (!failedMigration()) {
                QApplication.database = new EncryptedDatabase(QApplication.context);
                DBMigration.openEncryptedDB((EncryptedDatabase)QApplication.database, false);
            } else {
                QApplication.database = new Database(QApplication.context);
                QApplication.database.open();
            }
            // The full bit set becomes the result code; for example, a failed verification returns
            // 4|1 = 5.
            setResult(status);
            finish();
        }
    }

    /**
     * Re-encrypts each response payload and rewrites each downloaded survey definition in the
     * current app database, and marks the disk step complete only if no item failed.
     */
    public class DiskMigrationTask extends AsyncTask<Void, Integer, Void> {

        protected void onProgressUpdate(Integer... value) {
            progressBar.setProgress(value[0]);
        }

        protected Void doInBackground(Void... params) {
            publishProgress(0);

            // A double avoids integer division; after 3 of 8 rows, 3.0 / 8 * 100 = 37.5 is cast to
            // 37.
            double itemCounter = 0;
            boolean completed = true;

            // Counts both tables, and both loops below publish once per row, so the bar ends at
            // 100.
            long totalRowCount = QApplication.database.getTotalRowCount(Database.TABLE_RESPONSE_FLAG | Database.TABLE_SURVEY_FLAG);
            ResponseIterator responseIterator = new ResponseIterator(QApplication.database);
            try {
                while (responseIterator.hasNext()) {
                    Response r = responseIterator.next();
                    try {
                        DBMigration.log("Reencrypt: "+r.getLocalResponseID());
                        // The payload bytes are decoded with the platform default charset,
                        // encrypted, and the bytes of the resulting string are stored back.
                        byte[] encryptedPayload = CryptionTools.encrypt(new String(r.getPayload())).getBytes();
                        QApplication.database.storeResponsePayload(r.getLocalResponseID(), encryptedPayload);
                    } catch (Exception e) {
                        DBMigration.log("Failed migrating response " + r.getLocalResponseID(), e);
                        completed = false;
                    } finally {
                        // In finally, so a failed response still advances the bar.
                        publishProgress((int) ((++itemCounter / totalRowCount) * 100));
                    }
                }
            } finally {
                responseIterator.close();
            }

            SurveyIterator surveyIterator = new SurveyIterator(QApplication.database);
            try {
                while (surveyIterator.hasNext()) {
                    Survey s = surveyIterator.next();
                    // Surveys that aren't downloaded are skipped but still counted, keeping the
                    // progress in step with totalRowCount.
                    if (!s.isDownloaded()) {
                        publishProgress((int) ((++itemCounter / totalRowCount) * 100));
                        continue;
                    }
                    try {
                        DBMigration.log("Reencrypt: " + s.getSurveyID());
                        // The stored definition is read and written back through
                        // updateSurveyDefinition.
                        String definition = QApplication.database.getDefinition(s.getSurveyID());
                        QApplication.database.updateSurveyDefinition(s.getSurveyID(), definition);
                    } catch (Exception e) {
                        DBMigration.log("Failed migrating survey " + s.getSurveyID(), e);
                        completed = false;
                    } finally {
                        publishProgress((int) ((++itemCounter / totalRowCount) * 100));
                    }
                }
            } finally {
                surveyIterator.close();
            }
            // Any failed item leaves the disk step incomplete, so onCreate starts this task again
            // on a later launch.
            if (completed) {
                DBMigration.log("Done migrating files on disk.");
                DBMigration.completeDiskMigration();
            }
            return null;
        }

        /**
         * No setResult here; onCreate already set MIGRATION_SUCCESSFUL before starting this task.
         */
        protected void onPostExecute(Void result) {
            finish();
        }
    }
}
