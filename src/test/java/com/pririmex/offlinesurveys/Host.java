package com.pririmex.offlinesurveys;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import device.AndroidKeyStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: the device key store, the launcher, and
 * handing each started activity its turn, as Android would.
 */
public class Host {

    static {
        AndroidKeyStore.register();
    }

    /** Launches MainActivity and lets MigrationActivity run and hand its result back. */
    public static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult migration = shadowOf(main).getNextStartedActivityForResult();
        final Activity migrating = Robolectric.buildActivity(migration.intent.getComponent() == null ? null :
                (Class<? extends Activity>) Class.forName(migration.intent.getComponent().getClassName()), migration.intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return migrating.isFinishing();
            }
        });
        shadowOf(main).receiveResult(migration.intent, shadowOf(migrating).getResultCode(), shadowOf(migrating).getResultIntent());
        return main;
    }

    /** Launches the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
