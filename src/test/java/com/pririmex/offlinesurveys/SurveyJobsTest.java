/*
 * Robolectric tests of survey work after sign-in: listing and filtering surveys, downloading
 * definitions and assets, taking responses in the engine page, uploading them, and recording audio
 * answers. The helpers play the parts the app talks to. engine() calls the JavaScript interface
 * that the app registered on the survey WebView, as the page would, and runRecorder() hands queued
 * intents to AudioRecorderService by hand. take() opens a downloaded survey from its card. Each
 * test starts signed in through Host, then reads results from QApplication.database, the files
 * under Host.data and the last JavaScript the WebView evaluated. The recorder controller lives in
 * a static field, so a RECORDING command must come before any READY command.
 */
package com.pririmex.offlinesurveys;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.SurveyModal;
import com.pririmex.offlinesurveys.ViewControllers.SurveyViewModal;
import com.pririmex.offlinesurveys.services.audio.AudioConstants;
import com.pririmex.offlinesurveys.services.audio.AudioRecorderService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest extends OnPlatform {

    /**
     * The response the engine sends; its QID3 entry names a file, so the upload also has to carry
     * the file data sent earlier under fileData-QID3.
     */
    static final String RESPONSE = "{\"SM\":{\"StartDate\":\"2026-12-01 10:00:00\",\"EndDate\":\"2026-12-01 10:05:00\"},"
            + "\"ED\":{\"Source\":\"app\"},\"QR\":{\"QID1\":\"1\",\"QID3\":{\"Filename\":\"photo.png\",\"FileType\":\"image/png\"}}}";

    static String dataUri(String json) {
        // NO_WRAP keeps the base64 text free of line breaks inside the data URI.
        return "data:application/json;base64," + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    /** Plays the engine page: calls the NativeInterface object that the app registered. */
    static void engine(SurveyViewModal survey, String event, String value) throws Exception {
        // The interface object's class is not referenced here, so triggerEvent is found by
        // reflection; the wait after the call lets the app's handling of the event run.
        Object nativeInterface = shadowOf(page(survey)).getJavascriptInterface("NativeInterface");
        Method trigger = nativeInterface.getClass().getMethod("triggerEvent", String.class, String.class);
        trigger.invoke(nativeInterface, event, value);
        Host.waitFor(() -> true);
    }

    static SurveyViewModal take(SurveyModal card) {
        card.findViewById(R.id.surveyTakeSurveyButton).performClick();
        // The click starts SurveyViewModal from the card, and Host.next returns it; the survey
        // must already be downloaded.
        return Host.next(card, SurveyViewModal.class).get();
    }

    /** J3: the survey list is fetched page by page, shown, and filtered by the search text. */
    @Test
    public void surveyListIsShownAndFiltered() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        ListView list = (ListView) main.findViewById(R.id.SurveysListView);
        // The five rows are the five surveys stored at sign-in.
        assertEquals(5, list.getAdapter().getCount());

        Survey first = (Survey) list.getAdapter().getItem(0);
        ((SearchView) main.findViewById(R.id.surveySearchView)).setQuery("field", false);
        // a tap before the filter is done opens the row shown
        list.performItemClick(null, 0, 0);
        // The tap comes right after setQuery, before filtering is done, so the activity started
        // carries the first survey of the unfiltered list.
        assertEquals(first.getSurveyID(), shadowOf(main).getNextStartedActivity().getStringExtra("Survey"));
        // Filtering runs later, so the test waits until one row is left, which shows that field
        // matched only Field Survey.
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Field Survey", ((Survey) list.getAdapter().getItem(0)).getName());
    }

    /** J4: the [OFFLINE] survey is downloaded without being asked. */
    @Test
    public void offlineSurveyDownloadsByItself() throws Exception {
        Host.startSignedIn("rc.user@example.com");
        // Running the services that sign-in queued downloads SV_offline1 alone; SV_field1, which
        // nobody asked for, stays not downloaded.
        Host.runServices();
        assertTrue(QApplication.database.getSurvey("SV_offline1").isDownloaded());
        assertFalse(QApplication.database.getSurvey("SV_field1").isDownloaded());
    }

    /** J5: a survey's download stores its definition and saves its skin and assets. */
    @Test
    public void downloadStoresDefinitionAndAssets() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        // the survey's image is missing on the server
        File image = new File(Host.data, "assets/skin/photo.png");
        // The image is read, deleted before the download and written back after it, so the
        // download meets a missing asset and later tests still find the file.
        byte[] picture = Files.readAllBytes(image.toPath());
        image.delete();
        SurveyModal card = Host.download(main, "SV_field1");
        Files.write(image.toPath(), picture);

        Survey survey = QApplication.database.getSurvey("SV_field1");
        assertTrue(survey.isDownloaded());
        assertEquals("2", survey.getVersionID());
        String definition = QApplication.database.getDefinition("SV_field1");
        // The definition is stored as a base64 data URI; cutting off the prefix and decoding gives
        // the JSON, whose Header holds an empty img src because the image was missing.
        JSONObject stored = new JSONObject(new String(Base64.decode(definition.substring("data:application/json;base64,".length()), Base64.DEFAULT)));
        assertEquals("<img src=\"\">", stored.getString("Header"));
        JSONObject options = stored.getJSONObject("SurveyOptions");
        String skin = new String(Files.readAllBytes(new File(options.getString("SkinStylesPath")).toPath()));
        // The logo path is cut from the first url(...) in the stored skin CSS, with quotes
        // removed; it must point into the survey's local copy and exist as a file.
        String logo = skin.substring(skin.indexOf("url(") + 4, skin.indexOf(")")).replace("\"", "");
        assertTrue(logo.endsWith("/Surveys/SV_field1/local.pririmex.com/assets/skin/logo.png"));
        assertTrue(new File(logo).isFile());
        assertEquals(main.getString(R.string.take_survey), ((TextView) card.findViewById(R.id.surveyTakeSurveyButtonTextView)).getText().toString());
    }

    /** A survey that the engine cannot run is refused with the checker's message. */
    @Test
    public void incompatibleSurveyIsRefused() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        // SV_newq1 is refused: no definition is stored, and the dialog names the failing question
        // with its type, QID2 (VirtualReality).
        Host.download(main, "SV_newq1");

        assertFalse(QApplication.database.getSurvey("SV_newq1").isDownloaded());
        assertNull(QApplication.database.getDefinition("SV_newq1"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("QID2 (VirtualReality)"));
    }

    /** J6: an inactive survey asks to be activated; activating it lets the download go on. */
    @Test
    public void inactiveSurveyIsActivatedThenDownloaded() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        Host.download(main, "SV_inactive1");
        assertFalse(QApplication.database.getSurvey("SV_inactive1").isDownloaded());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.survey_modal_download_inactivity_error), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button queues a service; waiting until one is queued and then
        // running the services performs the activation and the download.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Host.runServices();

        // Activation must have rewritten the survey's record in accounts.json with isActive true,
        // keeping its other fields as they were.
        assertTrue(new String(Files.readAllBytes(new File(Host.data, "accounts.json").toPath()))
                .contains("\"id\":\"SV_inactive1\",\"name\":\"Inactive Survey\",\"ownerId\":\"UR_owner\",\"creationDate\":\"2026-01-15T09:30:00Z\",\"isActive\":true"));
        assertTrue(QApplication.database.getSurvey("SV_inactive1").isDownloaded());
    }

    /** J7 and J8: a response taken in the engine, with a file, is stored, then uploaded and verified. */
    @Test
    public void responseIsTakenThenUploaded() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        SurveyViewModal survey = take(card);
        // The QID3 file is sent before the response; after upload its bytes are found under the
        // files directory, and the posted response holds an F_ reference.
        engine(survey, "fileData-QID3", "data:image/png;base64," + Base64.encodeToString("picture".getBytes(), Base64.NO_WRAP));
        engine(survey, "response", dataUri(RESPONSE));

        // The survey page must not be given universal access from file URLs.
        assertFalse(page(survey).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(1, QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", false).size());
        // The engine screen is closed, and the upload is started from the card; the wait ends when
        // no unuploaded response is left.
        survey.finish();
        card.findViewById(R.id.surveyUploadResponsesButton).performClick();
        Host.waitFor(() -> QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", false).isEmpty());

        File[] posted = new File(Host.data, "responses/SV_field1").listFiles();
        assertEquals(1, posted.length);
        String stored = new String(Files.readAllBytes(posted[0].toPath()));
        assertTrue(stored.contains("F_"));
        assertEquals("picture", new String(Files.readAllBytes(new File(Host.data, "files").listFiles()[0].toPath())));
        Response uploaded = QApplication.database.getAllResponsesForSurvey("SV_field1").get(0);
        assertTrue(uploaded.isUploaded());
        // The response is stored under the ID it was posted with, which is the posted file's name
        // without .json.
        assertEquals(posted[0].getName().replace(".json", ""), uploaded.getResponseID());
    }

    /** A survey whose expiry date has passed keeps its responses and says so. */
    @Test
    public void expiredSurveyIsNotUploaded() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_expired1");
        engine(take(card), "response", dataUri(RESPONSE));
        card.findViewById(R.id.surveyUploadResponsesButton).performClick();
        // The wait ends once the expiry dialog is showing; the response stays unuploaded and
        // nothing was posted for the survey.
        Host.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());

        assertEquals(main.getString(R.string.survey_modal_expired_error), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, QApplication.database.getUnuploadedResponsesForSurvey("SV_expired1", false).size());
        assertFalse(new File(Host.data, "responses/SV_expired1").exists());

        // after the app starts again, the scheduler's auto-upload is refused too, and leaves the
        // survey no longer uploading
        main = Host.start();
        ((CompoundButton) SettingsAndSecurityTest.advancedSettings(main).findViewById(R.id.auto_upload_switch)).setChecked(true);
        // A local receiver collects upload-complete broadcasts, so the test can wait for the
        // scheduled upload to end even though it is refused.
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("upload-complete"));
        Host.runScheduler(main);
        Host.waitFor(() -> !completed.isEmpty());
        // The upload-in-progress check is static; after the refusal it must report false, so the
        // survey is not left marked as uploading.
        assertFalse(MainActivity.areSurveyResponsesUploading("SV_expired1"));
        assertFalse(new File(Host.data, "responses/SV_expired1").exists());
    }

    /** With no network the survey list is not fetched and the app says it is offline. */
    @Test
    public void noNetworkGivesTheOfflineMessage() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh must show the NoInternetConnection toast instead of
        // fetching.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.refreshAllSurveys).performClick();
        assertEquals(main.getString(R.string.NoInternetConnection), ShadowToast.getTextOfLatestToast());
    }

    /** J7: the engine's dialog answered OK reaches the page as OK. */
    @Test
    public void engineDialogOkReachesThePage() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyViewModal survey = take(Host.download(main, "SV_field1"));
        // The alert payload is URL-encoded JSON that holds the title, the message and both button
        // texts.
        engine(survey, "alert", java.net.URLEncoder.encode("{\"title\":\"Check\",\"message\":\"Sure?\",\"buttons\":{\"okText\":\"Yes\",\"cancelText\":\"No\"}}", "UTF-8"));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        // Pressing OK must evaluate exactly this script, which passes [true] to the page's
        // Dialog.resolve.
        assertEquals("try{window.Pririmex.Dialog.resolve([true]);}catch(e){console.log(e);}", shadowOf(page(survey)).getLastEvaluatedJavascript());
    }

    /**
     * Holds the controller built on a RECORDING command; later commands reuse it, as Android hands
     * new commands to a running service instead of creating another.
     */
    private static ServiceController<AudioRecorderService> recorder;

    /** Hands the recorder service its command, as Android does: a running service gets it too. */
    static void runRecorder(int state) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioRecorderService.class.getName(), intent.getComponent().getClassName());
        // Only a RECORDING command builds and creates the service, so a READY command must follow
        // a RECORDING one.
        if (state == AudioRecorderService.State.RECORDING) {
            recorder = Robolectric.buildService(AudioRecorderService.class, intent).create();
        }
        // startCommand passes flags 0 and start ID 1; the wait then lasts until the shared State
        // instance reports the state asked for.
        recorder.withIntent(intent).startCommand(0, 1);
        Host.waitFor(() -> AudioRecorderService.State.instance.getCurrentState() == state);
    }

    static final String QUESTION = "{\"qid\":\"QID4\",\"file\":\"session1\"}";

    /** Begins a recording of an audio question: the test plays the microphone, writing what it hears. */
    static void beginRecording(SurveyViewModal survey, String sound) throws Exception {
        engine(survey, "beginAudioRecording", QUESTION);
        runRecorder(AudioRecorderService.State.RECORDING);
        // Writing the sound text into the file that State names fixes each part's content, so the
        // combined file can be compared byte for byte.
        File part = new File(survey.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, 0), AudioRecorderService.State.instance.getFileName());
        Files.write(part.toPath(), sound.getBytes());
    }

    /** J7: the parts of an audio answer, more than nine, are combined in order and handed to the page. */
    @Test
    public void audioPartsAreCombinedInOrder() throws Exception {
        SurveyViewModal survey = take(Host.download(Host.startSignedIn("rc.user@example.com"), "SV_field1"));
        StringBuilder heard = new StringBuilder();
        // Eleven parts push the numbers past nine, where ordering by text would put part10 and
        // part11 before part2; the expected text part1;part2;...part11; catches that.
        for (int i = 1; i <= 11; i++) {
            beginRecording(survey, "part" + i + ";");
            heard.append("part" + i + ";");
            engine(survey, "endAudioRecording", QUESTION);
            runRecorder(AudioRecorderService.State.READY);
            Host.waitFor(() -> true);
        }

        File combined = null;
        for (File file : survey.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, 0).listFiles()) {
            // Of the files ending in _final.aac, the one with the greatest name is taken as the
            // latest combined file.
            if (file.getName().endsWith("_final.aac") && (combined == null || file.getName().compareTo(combined.getName()) > 0)) {
                combined = file;
            }
        }
        assertEquals(heard.toString(), new String(Files.readAllBytes(combined.toPath())));
        // The page must have been handed the recording metadata for QID4.
        assertTrue(shadowOf(page(survey)).getLastEvaluatedJavascript().contains("setAudioRecordingMetadata(\"QID4\""));

        // a recording begun on another question ends this one, whose audio stays with this question
        beginRecording(survey, "part12;");
        // The last script is saved first, so the wait below ends only when the page gets a new
        // call.
        String before = shadowOf(page(survey)).getLastEvaluatedJavascript();
        // Beginning a recording on QID5 while QID4 is recording ends the QID4 recording, so the
        // recorder is then driven to READY.
        engine(survey, "beginAudioRecording", "{\"qid\":\"QID5\",\"file\":\"session1\"}");
        runRecorder(AudioRecorderService.State.READY);
        Host.waitFor(() -> !before.equals(shadowOf(page(survey)).getLastEvaluatedJavascript()));
        // The new call still names QID4, so the interrupted audio stays with its own question.
        assertTrue(shadowOf(page(survey)).getLastEvaluatedJavascript().contains("setAudioRecordingMetadata(\"QID4\""));

        // Android restarts the sticky service with no intent after killing its process
        recorder.get().onStartCommand(null, 0, 2);
    }

    static WebView page(SurveyViewModal survey) {
        // The survey's WebView is the first child of the survey layout.
        return (WebView) ((FrameLayout) survey.findViewById(R.id.survey_view_layout)).getChildAt(0);
    }
}
