package com.pririmex.offlinesurveys;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): launches MainActivity as the launcher would, lets
 * the app's own flow run (migration, then with no user Settings opens the sign-in screen) and
 * prints the screen that shows and its visible texts. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // the app sends System.out to its log file, so the console is kept here
    private static final PrintStream console = System.out;

    @Test
    public void start() throws Exception {
        // Host.start has already let MigrationActivity finish and return its result.
        MainActivity main = Host.start();
        // With no stored user, MainActivity starts SettingsModal, which starts LoginView. next
        // throws if any other screen comes.
        SettingsModal settings = Host.next(main, SettingsModal.class).get();
        LoginView login = Host.next(settings, LoginView.class).get();
        // One idle pass, so work the sign-in screen posted at startup runs before printing.
        Host.waitFor(() -> true);
        console.println("Screen: " + login.getClass().getSimpleName());
        print(login.getWindow().getDecorView());
        // the page itself shows once the WebView has loaded it, which Robolectric does not do
        console.println("  Sign-in page: " + shadowOf((WebView) login.findViewById(R.id.loginWebview)).getLastLoadedUrl());
    }

    private void print(View view) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            console.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
