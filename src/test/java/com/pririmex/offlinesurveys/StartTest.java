/*
 * Robolectric tests of app start-up: the move of stored data into an EncryptedDatabase, the
 * screens shown when that move fails or is repeated, and how MainActivity reacts to network
 * changes and to a hidden swipe sequence. Each test first sets up a device condition, such as a
 * stored contact, a sticky low-storage broadcast or a deleted keystore entry. Only then does it
 * call Host.start, because the migration runs during start. Results are read from
 * QApplication.database and MigrationActivity's static state, while private MainActivity fields
 * are reached by reflection. Unlike the other two test classes, this class does not extend
 * OnPlatform.
 */
package com.pririmex.offlinesurveys;

import com.google.gson.Gson;
import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.EncryptedDatabase;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.MigrationActivity;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: the app starts, migrates to the encrypted database and, with no user, asks to sign in. */
    @Test
    public void startMigratesAndAsksToSignIn() throws Exception {
        MainActivity main = Host.start();

        assertTrue(QApplication.database instanceof EncryptedDatabase);
        assertTrue(QApplication.database.isOpen());
        // A fresh start leaves the database open but with no user and no surveys.
        assertNull(QApplication.database.getUser());
        assertEquals(0, QApplication.database.getSurveys().size());

        // Host.next returns the activity started from the one given, so these two calls assert the
        // chain main to settings to login that a start with no user follows.
        SettingsModal settings = Host.next(main, SettingsModal.class).get();
        Host.next(settings, LoginView.class);
    }

    /** The migration's check compares each contact of the plain database with its copy. */
    @Test
    public void contactsAreMigratedAndVerified() throws Exception {
        Contact contact = new Gson().fromJson("{\"id\":\"MLRP_9\",\"firstName\":\"Ada\",\"email\":\"ada@example.com\",\"embeddedData\":{\"Region\":\"North\"}}", Contact.class);
        // The contact is stored before Host.start, in the database that exists before migration,
        // so the migration has a row to copy and check.
        QApplication.database.storeContact(contact, "ML_9");
        Host.start();

        assertTrue(QApplication.database instanceof EncryptedDatabase);
        // embeddedData comes back as the JSON text of the nested map, so a copy that lost or
        // reshaped the map fails here.
        assertEquals("{\"Region\":\"North\"}", QApplication.database.getContact("MLRP_9").embeddedData());
    }

    /** J16 and J19: with low storage the migration fails, the blocking screen explains and lets the app go on, with a warning. */
    @Test
    public void lowStorageBlocksMigrationThenWarns() throws Exception {
        // A sticky broadcast stays with the application, so the storage check at start still sees
        // it, although it was sent before any receiver was registered.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        MainActivity main = Host.start();

        String message = ((TextView) main.findViewById(R.id.migrationFailureMessage)).getText().toString();
        assertTrue(message.contains(main.getString(R.string.DBMigration_failure_disk)));
        // After the failure the database is still not an EncryptedDatabase; the app goes on with
        // the data where it was.
        assertFalse(QApplication.database instanceof EncryptedDatabase);
        main.findViewById(R.id.proceedButton).performClick();
        // Resuming the main screen after proceed is what shows the low-storage warning asserted
        // next.
        Host.resumeMain();
        assertEquals(main.getString(R.string.low_storage_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(main.findViewById(R.id.SurveysListView) instanceof ListView);

        // with storage freed, the migration started again in the same process succeeds
        Field sticky = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
        // Robolectric keeps sticky intents in a private map of ShadowInstrumentation; removing the
        // low-storage entry there is how the test undoes the broadcast.
        sticky.setAccessible(true);
        ((Map<?, ?>) sticky.get(shadowOf(ShadowInstrumentation.getInstrumentation()))).remove(Intent.ACTION_DEVICE_STORAGE_LOW);
        // A new MigrationActivity runs in the same process, so static state left by the failed run
        // must not block it; failedMigration() must now be false.
        MigrationActivity again = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        Host.waitFor(again::isFinishing);
        assertFalse(MigrationActivity.failedMigration());
        assertTrue(QApplication.database instanceof EncryptedDatabase);
    }

    /** J16: when the device loses the key that guards the database's password, the data is migrated again and the app says so. */
    @Test
    public void lostKeyRemigratesAndSaysSo() throws Exception {
        // The first start sets up the encrypted database; deleting the jfe-guardkey entry
        // afterwards makes the second start find its key gone.
        Host.start();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("jfe-guardkey");
        MainActivity main = Host.start();

        // isRemigration is static state read after the second start; the message must begin with
        // the remigrated notice, and the button must offer the new database.
        assertTrue(MigrationActivity.isRemigration());
        assertTrue(((TextView) main.findViewById(R.id.migrationFailureMessage)).getText().toString().startsWith(main.getString(R.string.DBMigration_notification_remigrated)));
        assertEquals(main.getString(R.string.DBMigration_use_new_database), ((TextView) main.findViewById(R.id.proceedButton)).getText().toString());
    }

    /** J19: connectivity changes stop and start the scheduler; the flings U U D D L R L R send the image across. */
    @Test
    public void networkChangesAndHiddenGesture() throws Exception {
        MainActivity main = Host.start();
        // autoUpdaterHandle holds the scheduler's Future; reading it after each broadcast shows
        // whether the scheduler was cancelled or started again.
        Field handle = MainActivity.class.getDeclaredField("autoUpdaterHandle");
        handle.setAccessible(true);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is saved so that it can be put back later to simulate coming back
        // online.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // A null active network plus a CONNECTIVITY_CHANGE broadcast simulates going offline,
        // which must cancel the Future in the field.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor(() -> true);
        assertTrue(((Future<?>) handle.get(main)).isCancelled());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor(() -> true);
        // After the network returns, the field must hold a Future that is not cancelled, so
        // reconnecting starts the scheduler again.
        assertFalse(((Future<?>) handle.get(main)).isCancelled());

        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // The events use a clock of their own starting at zero, with each swipe 1000 ms after the
        // last, so no two swipes overlap.
        long time = 0;
        for (char direction : "UUDDLRLR".toCharArray()) {
            // Each letter becomes a 300-pixel move; for example, L gives dx -300 and dy 0, so the
            // finger goes from (400, 600) through (250, 600) to (100, 600) within 20 ms.
            int dx = direction == 'L' ? -300 : direction == 'R' ? 300 : 0;
            int dy = direction == 'U' ? -300 : direction == 'D' ? 300 : 0;
            main.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 600, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 600 + dy / 2, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 400 + dx, 600 + dy, 0));
            time += 1000;
        }
        // One more touch follows the eight swipes, and exactly one new child must then appear in
        // the content root.
        main.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 600, 0));
        assertEquals(views + 1, content.getChildCount());

        // once the screen is destroyed, a network change no longer reaches it
        Host.launcher.pause().stop().destroy();
        // The Future taken after destroy must be the very same object after the broadcast, so a
        // destroyed screen never starts its scheduler again.
        Object updater = handle.get(main);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor(() -> true);
        assertSame(updater, handle.get(main));
    }
}
