/*
 * Robolectric tests that drive the survey app's screens against the platform process started by
 * OnPlatform, covering saved partial responses, expiry, scheduled upload and update, Manage Survey
 * options, mailing lists and contacts, location, kiosk restarts, passcodes and embedded-data
 * counts. Each test signs in through Host, downloads a survey and then moves between activities
 * with Host.next, clicking the views each screen shows. State passes between steps through
 * QApplication.database and the shared preferences named by MainActivity.PACKAGE_NAME, which the
 * assertions read directly. The static helpers chain these steps: savePartial answers the close,
 * save and name dialogs in turn before playing the engine's partial message, and savedResponse,
 * manage, openLists and takeWithOptions build on it and on one another, so other test classes
 * reuse them.
 */
package com.pririmex.offlinesurveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.ViewControllers.AdvancedSettingsModal;
import com.pririmex.offlinesurveys.ViewControllers.ContactsListModal;
import com.pririmex.offlinesurveys.ViewControllers.EmbeddedDataTrackingModal;
import com.pririmex.offlinesurveys.ViewControllers.MailingListsModal;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.ViewControllers.ManageSurveyViewModal;
import com.pririmex.offlinesurveys.ViewControllers.SavedResponses;
import com.pririmex.offlinesurveys.ViewControllers.SurveyModal;
import com.pririmex.offlinesurveys.ViewControllers.SurveyViewModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extending OnPlatform keeps the platform process running across every test method of this class.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponsesAndOptionsTest extends OnPlatform {

    /**
     * Partial payload the engine plays. The QR answer for QID1 is what the upload test searches
     * the posted files for, the SS object is what getSurveySession must return on resume, and
     * savedResponsesStayUsable strips the SS entry to get a response with no session state.
     */
    static final String PARTIAL = "{\"SM\":{\"StartDate\":\"2026-12-01 10:00:00\"},\"ED\":{},\"QR\":{\"QID1\":\"2\"},\"SS\":{\"page\":1},"
            + "\"ExpireTime\":1000}";

    /**
     * Only the most recently shown dialog is reached, so callers must click in the order the
     * dialogs appear; button is a constant such as AlertDialog.BUTTON_POSITIVE.
     */
    static void click(int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The condition holds at once, so any wait ends at its first check.
        Host.waitFor(() -> true);
    }

    /** Closes the survey, saving the response under a name, and plays the engine's partial answer. */
    static void savePartial(SurveyViewModal survey, String name, String partial) throws Exception {
        // Closing the survey opens a dialog whose positive button leads to the naming dialog, so
        // the two clicks below must come in this order.
        survey.findViewById(R.id.survey_view_close).performClick();
        Host.waitFor(() -> true);
        click(AlertDialog.BUTTON_POSITIVE);
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.savePartialName)).setText(name);
        click(AlertDialog.BUTTON_POSITIVE);
        // The engine's partial message is sent only after the name is confirmed; the tests then
        // find the response listed under that name.
        SurveyJobsTest.engine(survey, "partial", SurveyJobsTest.dataUri(partial));
    }

    /** Signs in, saves a response of the field survey under the name, and opens the saved responses. */
    static SavedResponses savedResponse(String name) throws Exception {
        // Every saved-response test uses the same account and the survey SV_field1, so the
        // platform must offer that survey to this user.
        SurveyModal card = Host.download(Host.startSignedIn("rc.user@example.com"), "SV_field1");
        savePartial(SurveyJobsTest.take(card), name, PARTIAL);
        return savedResponses(card);
    }

    static SavedResponses savedResponses(SurveyModal card) {
        card.findViewById(R.id.surveyResumeResponsesButton).performClick();
        // Host.next gives the controller of the activity the click started; get() returns the
        // SavedResponses screen itself.
        return Host.next(card, SavedResponses.class).get();
    }

    static ManageSurveyViewModal manage(SurveyModal card) {
        card.findViewById(R.id.surveyManageSurveyButton).performClick();
        // Same pattern as savedResponses, reaching the survey's Manage Survey screen from its
        // card.
        return Host.next(card, ManageSurveyViewModal.class).get();
    }

    /** J9: a response saved under a name is listed, then selected in edit mode and uploaded. */
    @Test
    public void savedResponseIsListedAndUploaded() throws Exception {
        SavedResponses saved = savedResponse("Door 12");
        ListView list = (ListView) saved.findViewById(R.id.savedResponsesListView);
        assertEquals("Door 12", ((Response) list.getAdapter().getItem(0)).getResponseName());

        // The first press enters edit mode, so the row's selector exists before it is ticked.
        saved.findViewById(R.id.savedResponsesEditButton).performClick();
        Host.waitFor(() -> true);
        // Builds row 0's view from the adapter rather than reading it from the screen, then ticks
        // its selector.
        CheckBox box = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.edit_selector);
        box.setChecked(true);
        // The second press, with a row selected, opens the actions dialog that offers upload.
        saved.findViewById(R.id.savedResponsesEditButton).performClick();
        Host.waitFor(() -> true);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionUpload).performClick();
        // Waits until the list read with true, which holds the saved partial, is empty for the
        // survey, meaning the upload has been recorded.
        Host.waitFor(() -> QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", true).isEmpty());
        boolean posted = false;
        for (File response : new File(Host.data, "responses/SV_field1").listFiles()) {
            // The posted file carries the answers as escaped JSON inside a string, so the literal
            // matches the text {\"QID1\":\"2\"}; the |= makes any one matching file enough.
            posted |= new String(Files.readAllBytes(response.toPath())).contains("{\\\"QID1\\\":\\\"2\\\"}");
        }
        assertTrue(posted);
    }

    /** J7 and J9: after a confirmed restart, a response then saved under a name is listed, not marked uploaded. */
    @Test
    public void responseSavedAfterRestartIsListed() throws Exception {
        SurveyModal card = Host.download(Host.startSignedIn("rc.user@example.com"), "SV_field1");
        SurveyViewModal survey = SurveyJobsTest.take(card);
        // Restart asks for confirmation; the positive click below is what lets it go ahead.
        survey.findViewById(R.id.survey_view_restart).performClick();
        Host.waitFor(() -> true);
        click(AlertDialog.BUTTON_POSITIVE);
        // A partial is played right after the restart and another with the save, yet the assertion
        // below expects a single listed response.
        SurveyJobsTest.engine(survey, "partial", SurveyJobsTest.dataUri(PARTIAL));
        savePartial(survey, "Block E - rain stop", PARTIAL);
        ListView list = (ListView) savedResponses(card).findViewById(R.id.savedResponsesListView);
        assertEquals(1, list.getAdapter().getCount());
        Response saved = (Response) list.getAdapter().getItem(0);
        assertEquals("Block E - rain stop", saved.getResponseName());
        assertFalse(saved.isUploaded());
    }

    /** J9: a saved response is renamed, resumed in the survey with its session, then deleted. */
    @Test
    public void savedResponseIsRenamedResumedAndDeleted() throws Exception {
        SavedResponses saved = savedResponse("Door 12");
        ListView list = (ListView) saved.findViewById(R.id.savedResponsesListView);

        // A row click with no view opens the actions dialog for the first response.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionRename).performClick();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.savePartialName)).setText("Door 14");
        click(AlertDialog.BUTTON_POSITIVE);
        // The rename is applied outside this call, so the test waits for the adapter to show the
        // new name.
        Host.waitFor(() -> "Door 14".equals(((Response) list.getAdapter().getItem(0)).getResponseName()));

        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionResume).performClick();
        SurveyViewModal resumed = Host.next(saved, SurveyViewModal.class).get();
        // The page's NativeInterface object is reached through Robolectric's WebView shadow and
        // called by reflection, as the page's script would call it by name.
        Object nativeInterface = shadowOf(SurveyJobsTest.page(resumed)).getJavascriptInterface("NativeInterface");
        // "{\"page\":1}" is exactly the SS object from PARTIAL, showing the session came back with
        // the resumed response.
        assertEquals("{\"page\":1}", nativeInterface.getClass().getMethod("getSurveySession").invoke(nativeInterface));

        // The SavedResponses screen is still open under the resumed survey, so its list is used
        // again for the delete.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionDelete).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Deletion runs after the confirmation, so the test waits for the adapter to become empty.
        Host.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /**
     * J9: offline, an upload leaves the list usable; a response saved with no session state
     * resumes; a response deleted in edit mode is no longer among those selected.
     */
    @Test
    public void savedResponsesStayUsable() throws Exception {
        SurveyModal card = Host.download(Host.startSignedIn("rc.user@example.com"), "SV_field1");
        // Removing the SS entry leaves {"SM":{...},"ED":{},"QR":{"QID1":"2"},"ExpireTime":1000}, a
        // partial with no session state.
        savePartial(SurveyJobsTest.take(card), "Door 3", PARTIAL.replace("\"SS\":{\"page\":1},", ""));
        SavedResponses saved = savedResponses(card);
        ListView list = (ListView) saved.findViewById(R.id.savedResponsesListView);
        ConnectivityManager connectivity = (ConnectivityManager) saved.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline upload has been
        // tried.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionUpload).performClick();
        Host.waitFor(() -> true);
        // An upload that cannot run must not leave the list disabled.
        assertTrue(list.isEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionResume).performClick();
        SurveyViewModal resumed = Host.next(saved, SurveyViewModal.class).get();
        // With no saved session the resumed survey still loads the engine's start page from the
        // app's files folder.
        assertEquals("file:///" + resumed.getFilesDir().getAbsolutePath() + "/www/se/index.html", shadowOf(SurveyJobsTest.page(resumed)).getLastLoadedUrl());

        saved.findViewById(R.id.savedResponsesEditButton).performClick();
        Host.waitFor(() -> true);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.edit_selector)).setChecked(true);
        saved.findViewById(R.id.savedResponsesEditButton).performClick();
        // In edit mode the action dialog works on the ticked rows; here the only ticked row is
        // deleted.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionDelete).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        saved.findViewById(R.id.savedResponsesEditButton).performClick();
        // Uploading again in edit mode with the deleted row gone; the check below shows nothing
        // was sent for the survey.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.responseActionUpload).performClick();
        Host.waitFor(() -> list.isEnabled());
        // The platform's responses folder for SV_field1 was never created, so no response reached
        // it.
        assertFalse(new File(Host.data, "responses/SV_field1").exists());
    }

    /** J17: a partial past its expiry is made complete when the survey keeps partial data. */
    @Test
    public void expiredPartialIsMadeComplete() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        String user = QApplication.database.getUser().getUsername();
        // The expiry option is stored per user, under the username followed by
        // "ResponseExpiration", and must be on before the partial is saved.
        main.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE).edit().putBoolean(user + "ResponseExpiration", true).commit();
        savePartial(SurveyJobsTest.take(card), "Expiring", PARTIAL);
        assertEquals(1, QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", true).size());

        // Resuming the main screen is what runs the expiry check; the partial then moves from the
        // true list to the false list.
        Host.resumeMain();
        assertEquals(0, QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", true).size());
        assertEquals(1, QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", false).size());
    }

    /** J12 and J10: options set in Advanced Settings make the scheduler upload and re-download. */
    @Test
    public void userOptionsDriveAutoUploadAndUpdate() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        card.findViewById(R.id.surveyTakeSurveyButton).performClick();
        ActivityController<SurveyViewModal> taking = Host.next(card, SurveyViewModal.class);
        SurveyJobsTest.engine(taking.get(), "response", SurveyJobsTest.dataUri(SurveyJobsTest.RESPONSE));
        // Closing the survey screen fully leaves the stored response for the scheduler to upload.
        taking.pause().stop().destroy();
        Survey survey = QApplication.database.getSurvey("SV_field1");
        // Marks the stored survey as version 1 and last refreshed two hours back, so the update
        // run has an older version to replace; the test expects version 2 afterwards.
        survey.setVersionID("1");
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.HOUR, -2);
        survey.setLastRefreshed(earlier);
        QApplication.database.updateSurvey(survey);

        AdvancedSettingsModal advanced = SettingsAndSecurityTest.advancedSettings(main);
        ((CompoundButton) advanced.findViewById(R.id.auto_upload_switch)).setChecked(true);
        ((CompoundButton) advanced.findViewById(R.id.auto_update_switch)).setChecked(true);

        // the scheduler's runs, one after the other
        Host.runScheduler(main);
        // Upload is finished when the survey has no pending responses and is no longer marked as
        // uploading; either alone could be seen mid-upload.
        Host.waitFor(() -> QApplication.database.getSurvey("SV_field1").getPendingCount() == 0
                && !MainActivity.areSurveyResponsesUploading("SV_field1"));
        assertTrue(QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", false).isEmpty());
        // A second scheduler run, followed by the queued services, performs the update; the first
        // run only uploads.
        Host.runScheduler(main);
        Host.runServices();
        assertEquals("2", QApplication.database.getSurvey("SV_field1").getVersionID());
    }

    /** Lays the list out, as the screen would, and gives its first row. */
    static View firstRow(RecyclerView recycler) {
        // measure(0, 0) passes unspecified measure specs, and the fixed layout bounds give the
        // rows room, so view holders exist before they are looked up; without a layout
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Opens the survey's mailing lists and waits for their rows. */
    static MailingListsModal openLists(ManageSurveyViewModal manage) throws Exception {
        manage.findViewById(R.id.mailing_lists_button).performClick();
        MailingListsModal lists = Host.next(manage, MailingListsModal.class).get();
        RecyclerView recycler = (RecyclerView) lists.findViewById(R.id.lists_recycler);
        // The lists load outside the test's thread, so it waits for an adapter with at least one
        // row.
        Host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        return lists;
    }

    /** Taps the first list, which loads its contacts. */
    static void openFirstList(MailingListsModal lists) throws Exception {
        firstRow((RecyclerView) lists.findViewById(R.id.lists_recycler)).performClick();
        // Only the contacts screen's start is needed; its contacts land in the database, which
        // callers poll.
        Host.next(lists, ContactsListModal.class);
    }

    /** J13: the survey's options are written from Manage Survey, and an RC account's lists and contacts load. */
    @Test
    public void manageSurveyOpensListsAndContacts() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        ManageSurveyViewModal manage = manage(card);
        ((CompoundButton) manage.findViewById(R.id.kiosk_switch)).setChecked(true);
        ((EditText) manage.findViewById(R.id.survey_reset_timer)).setText("4");
        // The switch and the text field write their values straight to the preferences, under the
        // survey id followed by "Kiosk" and "SurveyResetTimer".
        SharedPreferences prefs = main.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("SV_field1Kiosk", false));
        assertEquals(4, prefs.getInt("SV_field1SurveyResetTimer", 0));

        openFirstList(openLists(manage));
        // Waits for the three contacts of list ML_1, loaded after the first list is tapped.
        Host.waitFor(() -> QApplication.database.countContacts("ML_1") == 3);
        assertEquals("{\"Region\":\"North\"}", QApplication.database.getContact("MLRP_1").embeddedData());
    }

    /** J13: an XM account's directory lists and contacts load, each contact with its embedded data. */
    @Test
    public void xmContactsLoadWithEmbeddedData() throws Exception {
        MainActivity main = Host.startSignedIn("xm.user@example.com");
        SurveyModal card = Host.download(main, "SV_xm1");
        MailingListsModal lists = openLists(manage(card));
        RecyclerView recycler = (RecyclerView) lists.findViewById(R.id.lists_recycler);
        // Row count after the first load, compared below after two more loads.
        int rows = recycler.getAdapter().getItemCount();
        // Two loads before the main looper runs (one per directory, or two searches) show every list.
        lists.loadFromDBOrAPI();
        lists.loadFromDBOrAPI();
        shadowOf(Looper.getMainLooper()).idle();
        // The same count shows the repeated loads neither dropped nor duplicated lists.
        assertEquals(rows, recycler.getAdapter().getItemCount());
        openFirstList(lists);
        Host.waitFor(() -> QApplication.database.countContacts("CG_1") == 3);
        // XM contacts keep an external data reference besides their embedded data, both read from
        // the stored contact.
        assertEquals("X2", QApplication.database.getContact("CID_2").externalDataReference);
        assertEquals("{\"Tier\":\"Silver\"}", QApplication.database.getContact("CID_2").embeddedData());
    }

    /**
     * A null passcode turns kiosk mode on and the passcode off; a passcode turns the passcode on
     * and kiosk off. setText(null) leaves the passcode field empty.
     */
    static SurveyViewModal takeWithOptions(MainActivity main, String passcode) throws Exception {
        SurveyModal card = Host.download(main, "SV_field1");
        ManageSurveyViewModal manage = manage(card);
        ((CompoundButton) manage.findViewById(R.id.kiosk_switch)).setChecked(passcode == null);
        ((CompoundButton) manage.findViewById(R.id.passcode_switch)).setChecked(passcode != null);
        ((EditText) manage.findViewById(R.id.survey_passcode)).setText(passcode);
        return SurveyJobsTest.take(card);
    }

    /** J7 and J13: with location collected, the engine's ready asks for a fix, which reaches the page. */
    @Test
    public void locationFixReachesThePage() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        ManageSurveyViewModal manage = manage(card);
        ((CompoundButton) manage.findViewById(R.id.geolocation_switch)).setChecked(true);
        SurveyViewModal survey = SurveyJobsTest.take(card);
        // The engine's ready message is what starts the location request when the geolocation
        // switch is on.
        SurveyJobsTest.engine(survey, "ready", "");

        // the device's part: a location fix arrives
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(10);
        shadowOf((LocationManager) survey.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.waitFor(() -> true);
        // The fix reaching the page shows as the storeGeolocation call being the last script run.
        assertEquals("window.Pririmex.storeGeolocation();", shadowOf(SurveyJobsTest.page(survey)).getLastEvaluatedJavascript());
        assertEquals(survey.getString(R.string.location_recorded), ((TextView) survey.findViewById(R.id.survey_view_location_update)).getText().toString());
    }

    /** J13 and J7: a survey put in kiosk mode starts again by itself after the engine's end. */
    @Test
    public void kioskSurveyRestartsAfterEnd() throws Exception {
        SurveyViewModal survey = takeWithOptions(Host.startSignedIn("rc.user@example.com"), null);
        WebView first = SurveyJobsTest.page(survey);
        // The image for QID3 arrives already encoded as a data URI, while QID5 is filled through
        // the file picker below.
        SurveyJobsTest.engine(survey, "fileData-QID3", "data:image/png;base64,cGljdHVyZQ==");
        // the respondent picks an empty file; on a device the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        SurveyJobsTest.engine(survey, "selectFile", "QID5");
        File empty = new File(survey.getCacheDir(), "empty.txt");
        empty.createNewFile();
        // Answers the picker's activity-for-result with the URI of the empty file.
        shadowOf(survey).receiveResult(shadowOf(survey).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        SurveyJobsTest.engine(survey, "response", SurveyJobsTest.dataUri(SurveyJobsTest.RESPONSE));
        SurveyJobsTest.engine(survey, "end", "");
        // Advances the main looper by four seconds, so work the end posts with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A different WebView shows the survey was loaded again, not just kept on screen.
        assertNotSame(first, SurveyJobsTest.page(survey));
        assertEquals("file:///" + survey.getFilesDir().getAbsolutePath() + "/www/se/index.html", shadowOf(SurveyJobsTest.page(survey)).getLastLoadedUrl());

        // the next respondent's response carries none of the first one's files
        SurveyJobsTest.engine(survey, "response", SurveyJobsTest.dataUri(SurveyJobsTest.RESPONSE));
        List<Response> stored = QApplication.database.getUnuploadedResponsesForSurvey("SV_field1", false);
        assertEquals(2, stored.size());
        String firstPayload = new String(stored.get(0).getPayload());
        // The first response holds the QID3 upload and, for the empty file, an empty UPBase64
        // value for QID5.
        assertTrue(firstPayload.contains("\"UP\":{\"QID3\"") && firstPayload.contains("\"UPBase64\":{\"QID5\":\"\"}"));
        // The second respondent's payload has no UP key at all, so no files carried over.
        assertFalse(new String(stored.get(1).getPayload()).contains("\"UP"));
    }

    /** J13 and J7: with a survey passcode, closing asks for it and only the right one goes on. */
    @Test
    public void passcodeGuardsClose() throws Exception {
        SurveyViewModal survey = takeWithOptions(Host.startSignedIn("rc.user@example.com"), "4321");
        survey.findViewById(R.id.survey_view_close).performClick();
        Host.waitFor(() -> true);
        AlertDialog passcode = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) passcode.findViewById(R.id.enterPasscode)).setText("0000");
        passcode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong passcode shows the error message and leaves the same dialog open for another
        // try.
        assertEquals(View.VISIBLE, passcode.findViewById(R.id.enterPasscodeMsg).getVisibility());

        ((EditText) passcode.findViewById(R.id.enterPasscode)).setText("4321");
        passcode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        // Only the right passcode moves on to the save-partial dialog, the normal close path.
        assertEquals(survey.getString(R.string.save_partial), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    /** J13: embedded-data tracking counts the stored responses by the values of the field typed. */
    @Test
    public void embeddedDataValuesAreCounted() throws Exception {
        MainActivity main = Host.startSignedIn("rc.user@example.com");
        SurveyModal card = Host.download(main, "SV_field1");
        // Two responses are stored so the count for their shared embedded-data value comes to 2.
        for (int i = 0; i < 2; i++) {
            SurveyJobsTest.engine(SurveyJobsTest.take(card), "response", SurveyJobsTest.dataUri(SurveyJobsTest.RESPONSE));
            // The take button is enabled again so the next loop can click it.
            card.findViewById(R.id.surveyTakeSurveyButton).setEnabled(true);
        }
        ManageSurveyViewModal manage = manage(card);
        manage.findViewById(R.id.embedded_data_button).performClick();
        EmbeddedDataTrackingModal tracking = Host.next(manage, EmbeddedDataTrackingModal.class).get();
        ((EditText) tracking.findViewById(R.id.keyword)).setText("Source");

        RecyclerView stats = (RecyclerView) tracking.findViewById(R.id.recycler);
        // One row, because both responses carry the same value for the typed field Source.
        assertEquals(1, stats.getAdapter().getItemCount());
        View row = firstRow(stats);
        assertEquals("app", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.value)).getText().toString());
    }
}
