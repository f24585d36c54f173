/*
 * Robolectric tests of the settings screens: the signed-in user and device id, help versions, log
 * out, the log backup offered by mail, the app PIN lock, re-authentication as another account, and
 * token refresh after a 401. Screens are reached by clicks and Host.next, and results are checked
 * in QApplication.database, the shared preferences and the activities' shadows. lockWithPin sets a
 * PIN through Advanced Settings, sends the app to the background, marks the unlock time as passed
 * in the preferences and returns the Lockscreen shown on return, which the PIN tests then drive
 * with enter.
 */
package com.pririmex.offlinesurveys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.SurveyAPI;
import com.pririmex.offlinesurveys.ViewControllers.AdvancedSettingsModal;
import com.pririmex.offlinesurveys.ViewControllers.HelpModal;
import com.pririmex.offlinesurveys.ViewControllers.Lockscreen;
import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.PinModal;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extending OnPlatform keeps the platform process running across every test method of this class.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSecurityTest extends OnPlatform {

    static SettingsModal settings(MainActivity main) {
        main.findViewById(R.id.settingsButton).performClick();
        return Host.next(main, SettingsModal.class).get();
    }

    /**
     * Reached from the main settings screen; ResponsesAndOptionsTest uses it for the upload and
     * update switches.
     */
    static AdvancedSettingsModal advancedSettings(MainActivity main) {
        SettingsModal settings = settings(main);
        settings.findViewById(R.id.advanced_settings_button).performClick();
        return Host.next(settings, AdvancedSettingsModal.class).get();
    }

    /**
     * Sends two taps at (10, 10), 100 ms apart and each held 20 ms, so the view sees a double tap.
     */
    static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(i * 100, i * 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(i * 100, i * 100 + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /** J11: the signed-in user is shown, the device id is kept, help shows the versions, and logging out removes the data. */
    @Test
    public void settingsHelpAndLogOut() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SettingsModal settings = settings(main);
        assertEquals(main.getString(R.string.signed_in_as) + ": rc.user@example.com", ((TextView) settings.findViewById(R.id.username_logged_in)).getText().toString());
        EditText deviceId = (EditText) settings.findViewById(R.id.Device_id_edit_text);
        deviceId.setText("Tablet 7");
        // The Done action is what saves the device id; the preference is read after the help
        // click.
        deviceId.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settings.findViewById(R.id.settingsButtonHelp).performClick();
        assertEquals("Tablet 7", main.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE).getString("deviceID", null));
        HelpModal help = Host.next(settings, HelpModal.class).get();
        // Only the end of the label is checked, the version 1.1.0.
        assertTrue(((TextView) help.findViewById(R.id.helpVersionLabel)).getText().toString().endsWith("1.1.0"));

        settings.findViewById(R.id.log_out_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        // Log out removes the user and every downloaded survey, then shows the sign-in screen.
        assertNull(QApplication.database.getUser());
        assertEquals(0, QApplication.database.getSurveys().size());
        Host.next(settings, LoginView.class);
    }

    /** J14: a double tap on the sign-in title zips the logs and offers them to a mail app. */
    @Test
    public void backupIsZippedAndOffered() throws Exception {
        MainActivity main = Host.start();
        // Without a signed-in user, the main screen leads through settings to the sign-in screen.
        LoginView login = Host.next(Host.next(main, SettingsModal.class).get(), LoginView.class).get();
        doubleTap(login.findViewById(R.id.title));
        // The backup is built outside this thread, so the test waits for the mail intent to start.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.android_device)));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is looked up by the URI's last segment under the app's backup folder.
        try (ZipFile file = new ZipFile(new File(main.getFilesDir(), "backup/" + zip.getLastPathSegment()))) {
            // The first zip entry must be a log file under log/log-.
            assertTrue(file.entries().nextElement().getName().startsWith("log/log-"));
        }
    }

    /** Sets the app PIN through Advanced Settings, then lets the lock's timeout pass in the background. */
    static Lockscreen lockWithPin(MainActivity main) throws Exception {
        AdvancedSettingsModal advanced = advancedSettings(main);
        advanced.findViewById(R.id.app_pin_button).performClick();
        PinModal pin = Host.next(advanced, PinModal.class).get();
        ((EditText) pin.findViewById(R.id.new_pin)).setText("2468");
        ((EditText) pin.findViewById(R.id.confirm_pin)).setText("2468");
        pin.findViewById(R.id.save_btn).performClick();
        // Saving a matching new PIN and confirmation turns the PIN lock on in the lifecycle
        // service.
        assertTrue(QApplication.getLifecycleService().isPinEnabled());

        Host.background();
        // the clock's part: the ten minutes pass (the lock keeps its times in the preferences
        // named when the app started, before MainActivity sets PACKAGE_NAME)
        for (String preferences : new String[]{"", MainActivity.PACKAGE_NAME}) {
            main.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putLong("UnlockExpireTime", 1).commit();
        }
        Host.foreground();
        // Coming back after the timeout shows the Lockscreen over the main screen.
        return Host.next(main, Lockscreen.class).get();
    }

    static void enter(Lockscreen lock, String pin) {
        ((EditText) lock.findViewById(R.id.pin_entry)).setText(pin);
        lock.findViewById(R.id.unlock_btn).performClick();
    }

    /** J12: with a PIN set, the app locks after the timeout; a wrong PIN is refused, the right one unlocks. */
    @Test
    public void pinLocksAndUnlocks() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        Lockscreen lock = lockWithPin(main);

        enter(lock, "1111");
        // A wrong PIN shows the error and keeps the lockscreen open.
        assertEquals(main.getString(R.string.wrong_pin), ((TextView) lock.findViewById(R.id.pin_error)).getText().toString());
        assertFalse(lock.isFinishing());
        enter(lock, "2468");
        assertTrue(lock.isFinishing());
        // The right PIN closes the lockscreen and clears the need to unlock.
        assertFalse(QApplication.getLifecycleService().isUnlockRequired());
    }

    /** J12: five wrong PINs lock the screen out. */
    @Test
    public void fiveWrongPinsLockOut() throws Exception {
        Lockscreen lock = lockWithPin(Host.startSignedIn("rc.user@example.com"));
        for (int i = 0; i < 5; i++) {
            enter(lock, "1111");
        }
        assertEquals(lock.getString(R.string.app_pin_too_many_attempts), ((TextView) lock.findViewById(R.id.pin_error)).getText().toString());
        // After five wrong PINs the unlock button is disabled, so even the right PIN below changes
        // nothing.
        assertFalse(lock.findViewById(R.id.unlock_btn).isEnabled());
        enter(lock, "2468");
        assertFalse(lock.isFinishing());
    }

    /** J2: re-authenticating as another account is refused and the signed-in user stays. */
    @Test
    public void reauthenticationAsAnotherUserIsRefused() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SettingsModal settings = settings(main);
        settings.findViewById(R.id.reauthenticate).performClick();
        LoginView login = Host.next(settings, LoginView.class).get();
        // Signing in as a different account during re-authentication must be refused.
        Host.browse(login, "xm.user@example.com");

        assertFalse(login.isFinishing());
        assertEquals(main.getString(R.string.reauthenticate_wrong_user), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The refusal leaves the original user signed in.
        assertEquals("rc.user@example.com", QApplication.database.getUser().getUsername());
    }

    /** J18: a request whose access token the platform refuses (401) refreshes the token and is sent again. */
    @Test
    public void refusedTokenIsRefreshedAndRequestRetried() throws Exception {
        Host.startSignedIn("rc.user@example.com");
        QUser user = QApplication.database.getUser();
        // Only the access token is replaced; refresh token, type and expiry are kept, so the token
        // still looks valid until the platform refuses it.
        QApplication.database.updateUserTokenInfo(user.getUserID(), "at_unknown", user.getRefreshToken(), user.getTokenType(), Utils.calToFormattedString(user.getTokenExpiration()), null);

        // The call returns all five surveys, showing the request was sent again after the refresh.
        assertEquals(5, SurveyAPI.getAllSurveys().size());
        assertNotNull(QApplication.database.getUser().getAccessToken());
        // The stored access token is no longer the refused one.
        assertFalse("at_unknown".equals(QApplication.database.getUser().getAccessToken()));
    }
}
