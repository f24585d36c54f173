/*
 * Robolectric tests of sign-in, each driven through the Host helper calls and checked against the
 * process-wide QApplication.database and the app's files directory. The first two tests start
 * already signed in and then read what the sign-in left behind: the stored user, the fetched
 * surveys and the installed engine files. The third builds the launch chain by hand, from
 * MainActivity to SettingsModal to LoginView. It takes each intent started for result, so it can
 * act on the login page before any sign-in happens.
 */
package com.pririmex.offlinesurveys;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends OnPlatform {

    /** J2: signing in (an id_token whose payload holds '-' and '_') stores the user and fetches the surveys. */
    @Test
    public void signInStoresUserAndFetchesSurveys() throws Exception {
        Host.startSignedIn("rc.user@example.com");

        QUser user = QApplication.database.getUser();
        assertEquals("rc.user@example.com", user.getUsername());
        assertEquals("https://local.pririmex.com", user.baseUrl());
        assertEquals(QUser.ContactType.RC, user.getContactType());
        // The five surveys fetched at sign-in are the same five rows that SurveyJobsTest expects
        // in the list.
        assertEquals(5, QApplication.database.getSurveys().size());
    }

    /** J15: after sign-in the packaged engine is installed, then the newer one offered is fetched, checked and unpacked. */
    @Test
    public void engineIsUpdatedAfterSignIn() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        // JFE_VERSION is a static field, so polling it until it reads 1.1.0 waits for the engine
        // update itself, not just for the sign-in.
        Host.waitFor(() -> MainActivity.JFE_VERSION.equals("1.1.0"));
        // The installed package.json must name the newer version, which shows that the unpacked
        // files replaced the packaged ones.
        assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "www/package.json").toPath())).contains("\"1.1.0\""));
        assertTrue(new File(main.getFilesDir(), "www/se/index.html").isFile());
        // A directory named package left in the files directory after unpacking fails the test.
        assertFalse(new File(main.getFilesDir(), "package").exists());
    }

    /** J2: a long press on the sign-in title switches the environment, and the sign-in goes there. */
    @Test
    public void environmentSwitchSignsInThere() throws Exception {
        MainActivity main = Host.start();
        // Each step takes the next intent started for result and builds its target from it, so the
        // login page exists with nobody signed in yet.
        IntentForResult settingsRequest = shadowOf(main).getNextStartedActivityForResult();
        SettingsModal settings = Robolectric.buildActivity(SettingsModal.class, settingsRequest.intent).setup().get();
        IntentForResult loginRequest = shadowOf(settings).getNextStartedActivityForResult();
        LoginView login = Robolectric.buildActivity(LoginView.class, loginRequest.intent).setup().get();

        View title = login.findViewById(R.id.title);
        // Only ACTION_DOWN is dispatched, with no UP, and the looper is then idled for a second,
        // so the touch is held long enough to count as a long press.
        title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Item 1 is the second entry of the environment list; the URL check below shows it leads
        // to the b1 environment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The condition is true at once, so this wait is used only for the queued work it lets
        // run.
        Host.waitFor(() -> true);
        WebView page = (WebView) login.findViewById(R.id.loginWebview);
        // Only the prefix is checked, so the query part of the authorize URL may vary.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://b1-prv.pririmex.com/connect/authorize?"));

        Host.browse(login, "rc.user@example.com");
        // Because the chain was built by hand, both screens and the login request are handed over
        // to finish the sign-in.
        Host.finish(settings, loginRequest, login);
        // The stored user's environment is b1, so the choice made on the title carried through to
        // the account.
        assertEquals("b1", QApplication.database.getUser().getEnvironment());
    }
}
