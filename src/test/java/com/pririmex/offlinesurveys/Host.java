package com.pririmex.offlinesurveys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.ViewControllers.SurveyModal;
import com.pririmex.offlinesurveys.services.SurveyDownloadService;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.ViewControllers.LoginView;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.MigrationActivity;
import com.pririmex.offlinesurveys.ViewControllers.SettingsModal;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import java.util.concurrent.Callable;

import device.AndroidKeyStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: the device key store, the launcher, and
 * handing each started activity its turn, as Android would.
 */
public class Host {

    static {
        // Runs once when the class loads, before any test starts the app.
        AndroidKeyStore.register();
    }

    /** Launches MainActivity and lets MigrationActivity run and hand its result back. */
    public static MainActivity start() throws Exception {
        // Drops the controllers of an earlier test, so background() stops only this run's
        // activities.
        shown.clear();
        newProcess();
        launcher = show(MainActivity.class, null);
        MainActivity main = launcher.get();
        // On start, MainActivity asks MigrationActivity for a result; this is that request.
        IntentForResult migration = shadowOf(main).getNextStartedActivityForResult();
        final Activity migrating = show(MigrationActivity.class, migration.intent).get();
        // Migration is done when its activity finishes; waitFor keeps the main looper running
        // meanwhile.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return migrating.isFinishing();
            }
        });
        // Drained before the result goes back. Receiving the result makes MainActivity start its
        // next screen, and next() must find that screen, not the migration's intent.
        forgetStartedActivities(main);
        finish(main, migration, migrating);
        return main;
    }

    /**
     * The platform stand-in on a fresh copy of its sample data, in a process of its own: inside
     * Robolectric's sandbox Conscrypt comes first among the security providers, and the JDK's TLS
     * server does not work over it.
     */
    public static Process platform() throws Exception {
        // Each call copies the sample data afresh, so one test's changes never reach another.
        data = Files.createTempDirectory("platform").toFile();
        FileUtils.copyDirectory(new File("stubs/platform/data"), data);
        // Runs Platform.java straight from source with this JVM. Its output goes to platform.log
        // in the data copy.
        Process platform = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/platform/Platform.java", data.getPath())
                .redirectErrorStream(true).redirectOutput(new File(data, "platform.log")).start();
        // Up to 60 s for port 443 to accept. Each try waits at most 1 s, with 200 ms between
        // tries.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // The connect only probes for readiness; the socket closes at once.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 1000);
                return platform;
            } catch (IOException e) {
                // Gives up early if the process has exited; platform.log holds its output.
                if (System.currentTimeMillis() > end || !platform.isAlive()) {
                    throw new AssertionError("the platform stand-in did not start", e);
                }
                Thread.sleep(200);
            }
        }
    }

    public static void stop(Process platform) throws InterruptedException {
        // waitFor makes sure the process has exited before the next test starts another.
        platform.destroy();
        platform.waitFor();
    }

    /**
     * This run's copy of the sample data; each platform() call replaces it.
     */
    public static File data;

    /** Starts the app and signs in as the given account through the sign-in screen. */
    public static MainActivity startSignedIn(String username) throws Exception {
        final MainActivity main = start();
        // With no user, MainActivity asks SettingsModal for a result, which in turn asks
        // LoginView.
        IntentForResult settingsRequest = shadowOf(main).getNextStartedActivityForResult();
        SettingsModal settings = show(SettingsModal.class, settingsRequest.intent).get();
        IntentForResult loginRequest = shadowOf(settings).getNextStartedActivityForResult();
        LoginView login = show(LoginView.class, loginRequest.intent).get();
        browse(login, username);
        // Results go back innermost first, as the back stack unwinds.
        finish(settings, loginRequest, login);
        finish(main, settingsRequest, settings);
        // Signed in once the survey list is non-empty, so the account must own at least one
        // survey.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return QApplication.database.getSurveys().size() > 0;
            }
        });
        forgetStartedActivities(main);
        return main;
    }

    /** Plays the browser: follows the authorize redirect and hands its URL to the page's client. */
    public static void browse(LoginView login, String username) throws Exception {
        WebView page = (WebView) login.findViewById(R.id.loginWebview);
        // a browser drops line breaks from a URL
        URL authorize = new URL(shadowOf(page).getLastLoadedUrl().replaceAll("\\s", "") + "&login_hint=" + URLEncoder.encode(username, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) authorize.openConnection();
        // Redirects are not followed, so Location gives the callback URL itself.
        connection.setInstanceFollowRedirects(false);
        // getHeaderField sends the request. It gives null if the server did not redirect.
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // Kept so that a newly shown dialog (a refusal) can be told apart from an older one.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Handed to the page's client as a loaded link would be, so LoginView handles the callback
        // there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        // the token exchange runs in the background: wait for its outcome, signed in or refused
        waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != shown);
    }

    /** Drops the started activities already seen through their results. */
    private static void forgetStartedActivities(Activity any) {
        // Empty body: each call removes one intent until none are left.
        while (shadowOf(any).getNextStartedActivity() != null) {
        }
    }

    /** Hands a finished activity's result back to the one that started it. */
    public static void finish(Activity parent, IntentForResult request, Activity child) {
        // A child still running did not set its result; the test fails here rather than send one.
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the services the app started, as Android would, each until it stops itself. */
    public static void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Only SurveyDownloadService runs. Other started services are taken off the queue and
            // never run.
            if (!intent.getComponent().getClassName().equals(SurveyDownloadService.class.getName())) {
                continue;
            }
            // startCommand(0, 1) means no flags and start id 1.
            final ServiceController<SurveyDownloadService> service = Robolectric.buildService(SurveyDownloadService.class, intent).create().startCommand(0, 1);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits until the service calls stopSelf, within waitFor's 30 s limit.
                    return shadowOf(service.get()).isStoppedBySelf();
                }
            });
        }
    }

    /** Opens a survey's card from the survey list, as a tap on its row does. */
    public static SurveyModal open(MainActivity main, String surveyID) {
        ListView list = (ListView) main.findViewById(R.id.SurveysListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by SurveyID, not by position, so list order does not matter.
            if (((Survey) list.getAdapter().getItem(i)).getSurveyID().equals(surveyID)) {
                // No row view is passed; the position and the id are both the index.
                list.performItemClick(null, i, i);
                return next(main, SurveyModal.class).get();
            }
        }
        throw new AssertionError(surveyID + " is not in the list");
    }

    /** Opens a survey's card and downloads the survey through its Take Survey button. */
    public static SurveyModal download(MainActivity main, String surveyID) throws Exception {
        SurveyModal card = open(main, surveyID);
        card.findViewById(R.id.surveyTakeSurveyButton).performClick();
        // The button only starts the download service, so the service is run here before waiting.
        runServices();
        // One idle pass, so main-thread work posted by the download runs.
        waitFor(() -> true);
        return card;
    }

    /** Brings MainActivity back to the foreground, as returning to it does. */
    public static void resumeMain() throws Exception {
        // Pausing and resuming runs MainActivity's onResume again.
        launcher.pause().resume();
        waitFor(() -> true);
    }

    public static ActivityController<MainActivity> launcher;

    /** Brings MainActivity back, then runs one pass of its scheduler, as the scheduler's thread would. */
    public static void runScheduler(MainActivity main) throws Exception {
        resumeMain();
        // A private field read by reflection; renaming it in MainActivity breaks this.
        Field autoUpdater = MainActivity.class.getDeclaredField("autoUpdater");
        autoUpdater.setAccessible(true);
        ((Runnable) autoUpdater.get(main)).run();
    }

    /**
     * What a new process starts with: the tests share one JVM, so the static state that the app
     * and the support library keep for the life of a process is cleared here.
     */
    private static void newProcess() throws Exception {
        // Static state outlives a test in the shared JVM, so each value is reset to what a new
        // process starts with.
        MigrationActivity.status = 0;
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // The next getInstance builds a new manager, so receivers from earlier tests are dropped.
        broadcasts.set(null, null);
        Field uploading = MainActivity.class.getDeclaredField("surveyResponsesUploading");
        uploading.setAccessible(true);
        ((Map<?, ?>) uploading.get(null)).clear();
        // FileProvider caches its path lists in a static map; a new process starts with none.
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
    }

    /** Launches the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started; either case fails and shows what came.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return show(expected, intent);
    }

    private static final List<ActivityController<?>> shown = new ArrayList<>();

    private static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        // setup runs the whole launch: create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Tracked so that background() can stop it.
        shown.add(controller);
        return controller;
    }

    /** Every shown activity stops: the app goes to the background. */
    public static void background() {
        for (ActivityController<?> controller : shown) {
            controller.pause().stop();
        }
        // After this, foreground() brings back only the launcher's activity.
        shown.clear();
    }

    /** The launcher's activity comes back: the app returns to the foreground. */
    public static void foreground() throws Exception {
        // Expects background() to have stopped it first; restart runs onRestart and onStart.
        launcher.restart().resume();
        shown.add(launcher);
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 30 s limit counts from the first check.
        long end = System.currentTimeMillis() + 30000;
        // The looper idles before the first check, so waitFor(() -> true) runs exactly one pass.
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep gives background threads time between idles.
            Thread.sleep(10);
        } while (!condition.call());
    }
}
