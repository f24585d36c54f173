/*
 * Lists a survey's saved responses that are not yet uploaded and lets the user act on them, one at
 * a time by tapping a row or several at once in editing mode. Tapping a row offers resume, rename,
 * upload or delete. In editing mode the rows show checkboxes, ticked rows collect through
 * onCheckedChanged, and the action button uploads or deletes the whole selection. updateAdapters
 * reloads the rows from the database after every change. uploadResponses checks the network,
 * fetches the survey bundle to check expiry and active status, then uploads in the background,
 * offering to activate an inactive survey and retry. The list is disabled while an upload runs,
 * and the upload outcomes re-enable it.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririmex.offlinesurveys.CustomViews.ResponseArrayAdapter;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QAPIRequest;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.QOfflineApi;
import com.pririmex.offlinesurveys.QFramework.SurveyAPI;
import com.pririmex.offlinesurveys.QFramework.UploadResponseException;
import com.pririmex.offlinesurveys.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for both header buttons and its own row-click listener.
 * It is also passed to each adapter as the checkbox listener, so every selection change arrives in
 * onCheckedChanged.
 */
public class SavedResponses extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ListView responses;
    private TextView surveyTitle;
    private Button closeButton;
    private Button editButton;

    /**
     * Rows as last loaded from the database. Adapter positions, the position captured by
     * onItemClick's dialogs and the checkbox tags all index into this list, so it must stay
     * aligned with the adapter. updateAdapters keeps them aligned by replacing both together.
     */
    private ArrayList<Response> responsesList;
    /**
     * Responses ticked in editing mode. It stays null until editing mode is first entered, and
     * every reload empties it.
     */
    private ArrayList<Response> responsesToBeEditedList;
    private ArrayAdapter<Response> adapter;

    /**
     * When true, the adapter is built in editing form, the back button reads Done, and the edit
     * button opens the bulk action sheet instead of entering the mode.
     */
    private boolean editing = false;
    /**
     * Read from the SurveyID intent extra. It selects which responses are listed and which survey
     * is fetched for uploads, and it is passed on when resuming.
     */
    private String surveyID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saved_responses_modal);

        Intent i = getIntent();
        surveyID = i.getStringExtra("SurveyID");

        editButton = (Button) findViewById(R.id.savedResponsesEditButton);
        editButton.setOnClickListener(this);
        editButton.setTypeface(QApplication.HVN);

        closeButton = (Button) findViewById(R.id.savedResponsesBackButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(QApplication.HVN);

        surveyTitle = (TextView) findViewById(R.id.savedResponsesTitle);
        surveyTitle.setTypeface(QApplication.HVN);

        responses = (ListView) findViewById(R.id.savedResponsesListView);
        // Loads the first list. responsesToBeEditedList is still null at this point, so the reload
        // skips clearing it.
        updateAdapters();

        responses.setOnItemClickListener(this);

    }

    @Override
    protected void onPause () {
        super.onPause();
        // Finishing on pause closes this screen whenever another activity covers it, such as
        // SurveyViewModal after Resume. Coming back therefore returns to the previous screen
        // rather than this list.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.savedResponsesBackButton:

                // In editing mode, Done leaves the mode, rebuilds the list in plain form and
                // restores the labels. Outside editing mode the same button closes the screen.
                if (editing) {
                    editing = false;
                    updateAdapters();
                    closeButton.setText(R.string.back);
                    editButton.setText(R.string.edit);
                    editButton.setTextColor(R.drawable.ios_button_text);
                } else {
                    finish();
                }
                break;

            case R.id.savedResponsesEditButton:
                // In editing mode the action button shows the bulk sheet for the current
                // selection. Each button on the sheet dismisses the sheet itself before acting.
                if (editing) {

                    // Prompt user for action
                    LayoutInflater inflater = getLayoutInflater();
                    final View responseActionView = inflater.inflate(R.layout.multiple_response_action_sheet, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(responseActionView)
                            .setMessage(R.string.WhatToDoWithResponses)
                            .setNegativeButton(R.string.cancel, null);
                    final AlertDialog aDialog = builder.create();

                    Button upload = (Button) responseActionView.findViewById(R.id.responseActionUpload);
                    upload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            aDialog.dismiss();

                            // A copy of the selection is passed, as each reload of the list
                            // clears the selection. The list is disabled first, for
                            // uploadResponses to re-enable.
                            responses.setEnabled(false);
                            uploadResponses(new ArrayList<Response>(responsesToBeEditedList));

                            Toast.makeText(SavedResponses.this, R.string.responses_uploading, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Button delete = (Button) responseActionView.findViewById(R.id.responseActionDelete);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            aDialog.dismiss();

                            // Prompt user as to whether they want to delete these responses or not
                            AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                            // Deleting waits for a second confirmation. Cancelling it leaves both
                            // the responses and the selection untouched.
                            builder.setTitle(R.string.delete).
                                    setMessage(R.string.delete_responses_confirm).
                                    setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Each selected response is removed by its local ID. A
                                            // single reload then refreshes the rows and clears the
                                            // selection, while editing mode stays on.
                                            for(Response r : responsesToBeEditedList){
                                                QApplication.database.removeResponse(r.getLocalResponseID());
                                            }

                                            updateAdapters();

                                        }
                                    }).setNegativeButton(R.string.cancel, null);
                            builder.create().show();

                        }
                    });

                    aDialog.show();

                    return;

                } else {

                    // Enter editing mode with nothing selected yet
                    if (responsesList.size() > 0) {
                        editing = true;
                        closeButton.setText(R.string.done);
                        editButton.setText(R.string.action);
                        editButton.setTextColor(getResources().getColor(R.color.button_blue));
                        // Called from the UI thread, runOnUiThread runs the reload at once. The
                        // rows therefore exist in editing form before the fresh, empty selection
                        // list below is assigned.
                        updateAdapters();

                        responsesToBeEditedList = new ArrayList<Response>();

                        return;

                    } else {
                        // With no unuploaded responses there is nothing to select, so editing mode
                        // is not entered.
                        Toast.makeText(this, R.string.no_editable_responses, Toast.LENGTH_SHORT).show();
                    }
                }

            default:
                break;
        }
    }

    /**
     * A tap opens a per-response action sheet. The row is held only as position and looked up in
     * responsesList again when each button fires. It therefore refers to whatever row sits at that
     * index after any reload.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

        // Prompt user for action
        LayoutInflater inflater = getLayoutInflater();
        final View responseActionView = inflater.inflate(R.layout.response_action_sheet, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
        builder.setView(responseActionView)
                .setMessage(R.string.ResponseAction)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog aDialog = builder.create();

        Button resume = (Button) responseActionView.findViewById(R.id.responseActionResume);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                QLog.auditLog("User resuming partial " + responsesList.get(position).getLocalResponseID());

                aDialog.dismiss();

                // Resume opens SurveyViewModal with the local response ID as both the response and
                // the session extra. onPause then finishes this screen.
                Intent i = new Intent(SavedResponses.this, SurveyViewModal.class);
                i.putExtra("SurveyID", surveyID);
                i.putExtra("ResponseID", responsesList.get(position).getLocalResponseID());
                i.putExtra("SurveySessionID", responsesList.get(position).getLocalResponseID());
                startActivity(i);
            }
        });

        Button rename = (Button) responseActionView.findViewById(R.id.responseActionRename);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Prompt the user to name the response
                aDialog.dismiss();

                LayoutInflater inflater = getLayoutInflater();
                final View partialRenameLayout = inflater.inflate(R.layout.save_partial, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                builder.setView(partialRenameLayout).
                        setTitle(R.string.save_partial).
                        setMessage(R.string.enter_name_for_partial).
                        setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                TextView nameField = (TextView) partialRenameLayout.findViewById(R.id.savePartialName);
                                String partialName = nameField.getText().toString();

                                // The new name is set on the in-memory Response first and then
                                // saved. If saving throws, the error is only logged, and the
                                // reload shows whatever name the database still holds.
                                responsesList.get(position).setResponseName(partialName);
                                QLog.auditLog("User renaming partial " + responsesList.get(position).getLocalResponseID() + " to " + partialName);

                                try {
                                    QApplication.database.updateResponse(responsesList.get(position));
                                } catch (Exception e) {
                                    QLog.printError(e);
                                }

                                updateAdapters();
                            }
                        }).setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });

        Button upload = (Button) responseActionView.findViewById(R.id.responseActionUpload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                QLog.auditLog("User uploading partial " + responsesList.get(position).getLocalResponseID());

                aDialog.dismiss();

                // A one-item list reuses the bulk upload path. The list is disabled first so that
                // uploadResponses can re-enable it when it finishes.
                ArrayList<Response> tempResponses = new ArrayList<Response>();
                tempResponses.add(responsesList.get(position));
                responses.setEnabled(false);
                uploadResponses(tempResponses);

                Toast.makeText(SavedResponses.this, R.string.your_response_uploading, Toast.LENGTH_SHORT).show();

                // This reload only refreshes the rows shown now. The upload runs later in the
                // background and refreshes the list again after each success.
                updateAdapters();
            }
        });

        Button delete = (Button) responseActionView.findViewById(R.id.responseActionDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                aDialog.dismiss();

                // Prompt user as to whether they want to delete this response or not
                AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                builder.setTitle(R.string.delete).
                        setMessage(R.string.hide_response_confirm).
                        setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                QLog.auditLog("User deleting partial: " + responsesList.get(position).getLocalResponseID());
                                // Removal by local ID takes effect at once, and the reload then
                                // drops the row.
                                QApplication.database.removeResponse(responsesList.get(position).getLocalResponseID());

                                updateAdapters();

                            }
                        }).setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });

        aDialog.show();
    }

    /**
     * The list is reloaded from the database on every call. The adapter is rebuilt with the
     * current editing flag, so the checkboxes appear or disappear with the mode. The rebuilt
     * checkboxes start unchecked, so the selection in responsesToBeEditedList is cleared with them.
     */
    private void updateAdapters() {

        // Set up a call to update the interface elements
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // responsesList is replaced rather than updated, so positions held by open dialogs
                // resolve against the new rows.
                responsesList = QApplication.database.getUnuploadedResponsesForSurvey(surveyID, true);
                if (responsesToBeEditedList != null) {
                    responsesToBeEditedList.clear();
                }
                adapter = new ResponseArrayAdapter(SavedResponses.this, R.layout.response_row, responsesList, editing, SavedResponses.this);
                responses.setAdapter(adapter);
            }
        });
    }

    /**
     * Fetches the survey's bundle from the server to check its expiration and status, then uploads
     * the given responses one by one in the background. The survey and user are read from the
     * database on each call, which lets the activate path call it again with the same selection.
     * Callers disable the list beforehand.
     */
    private void uploadResponses(ArrayList<Response> responses) {

        final Survey survey = QApplication.database.getSurvey(surveyID);
        final QUser user = QApplication.database.getUser();
        final ArrayList<Response> selectedResponses = responses;

        // An empty selection does nothing but re-enable the list: no toast and no dialog.
        if (selectedResponses.size() > 0) {

            // Check if network is available
            Boolean isNetworkAvailable = Utils.isNetworkOnline(this);

            if (isNetworkAvailable) {

                new AsyncTask<Void, Void, String>() {

                    // Set only when the server is unreachable, as a marker for onPostExecute.
                    // Other failures reach onPostExecute through the returned text.
                    private Exception e = null;

                    @Override
                    protected String doInBackground(Void... params) {

                        String bundle = "";
                        // Checking that the user's base URL answers needs network I/O, so it runs
                        // here in the background.
                        boolean isOnline = Utils.isNetworkOnline(SavedResponses.this, user.baseUrl());
                        if (isOnline) {

                            try {
                                //Check for an access token, if there's one, redirect to new API
                                if (user.useAccessToken()) {
                                    bundle = QOfflineApi.getMobileSurveyBundle(survey.getSurveyID());
                                } else {
                                    // The username is URL-encoded with UTF-8, and that encoding
                                    // call is what declares the UnsupportedEncodingException
                                    // caught below.
                                    bundle = Utils.getDataFromUrl(user.baseUrl() + "/jfeapi/ControlPanel/api.php?API_SELECT=ControlPanel&Version=2.3&Request=getMobileSurveyBundle&User="+ URLEncoder.encode(user.getUsername(), "UTF-8")+"&Token="+user.getApiToken()+"&SurveyID=" + survey.getSurveyID() + "&TranslateOptions=1");
                                }
                            } catch (UnsupportedEncodingException urlIssues) {
                                // Both this fallback and the null check below give onPostExecute a
                                // body whose status is Error, so the upload stops and the list is
                                // re-enabled.
                                bundle = "{\"Meta\":{\"Status\":\"Error\"}}";
                            } catch (final APIException apiException) {
                                // An API failure shows its message in a dialog posted to the UI
                                // thread. The bundle stays empty, so new JSONObject("") later
                                // throws, status stays "Error", and the list is re-enabled.
                                final String failureMessage = Utils.getMessageFromQAPI(SavedResponses.this, apiException.getMessage(), APIException.fallbackMessage);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                                        builder.setMessage(failureMessage).setNeutralButton("OK", null);
                                        builder.create().show();
                                    }
                                });
                            }

                            if (bundle == null) {
                                bundle = "{\"Meta\":{\"Status\":\"Error\"}}";
                            }

                        } else {
                            // The marker exception plus an empty result routes onPostExecute to
                            // the connection error dialog.
                            e = new Exception("NoConnection");
                            return "";
                        }
                        return bundle;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (e != null && "NoConnection".equals(e.getMessage())) {

                            // Determine appropriate error to present
                            int errorMessage;

                            boolean isFinishing = isFinishing();
                            // isDestroyed exists only from API 17, so older devices treat the
                            // activity as not destroyed. The dialog is shown only while the
                            // activity can still host one.
                            boolean isDestroyed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? isDestroyed() : false;
                            if (!isFinishing && !isDestroyed) {
                                // If the device is still online, the network works but the server
                                // did not answer, so the internet error is chosen. Otherwise the
                                // network error is shown.
                                if (Utils.isNetworkOnline(SavedResponses.this)) {
                                    errorMessage = R.string.survey_modal_internet_error;
                                } else {
                                    errorMessage = R.string.survey_modal_network_error;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                                builder.setMessage(getResources().getString(errorMessage)).setCancelable(false).setNeutralButton(R.string.ok, null);
                                builder.create().show();
                            }
                            // The list is re-enabled whether or not the dialog was shown.
                            SavedResponses.this.responses.setEnabled(true);

                        } else {

                            String status = "Error";
                            JSONObject apiResult = null;

                            try {
                                // A body without Meta, like malformed JSON, falls into the
                                // catch and leaves status at "Error".
                                status = new JSONObject(result).getJSONObject("Meta").optString("Status");
                                apiResult = new JSONObject(result).optJSONObject("Result");
                            } catch (JSONException e) {
                                QLog.debugLog("SavedResponses uploadResponses json error");
                                QLog.debugLog("Result: "+result);
                                QLog.printError(e);
                            }

                            // Any status other than Error, compared ignoring case, moves on to the
                            // expiration and active checks.
                            if (!status.equalsIgnoreCase("Error")) {

                                // Refuse to upload to an expired survey
                                try{
                                    // The options are parsed from a fresh copy of Result. A
                                    // missing SurveyOptions object or expiration field throws
                                    // JSONException, which stops the upload and re-enables the
                                    // list.
                                    JSONObject options = new JSONObject(apiResult.toString()).getJSONObject("SurveyOptions");
                                    String expiration = options.getString("SurveyExpirationDate");
                                    Calendar c = Utils.convertToCal(expiration);
                                    Calendar now = Calendar.getInstance();
                                    // An expiration date whose year is 2 never blocks the upload.
                                    // Any other date that is not strictly after the current moment
                                    // stops the upload and re-enables the list.
                                    if(!now.before(c) && c.get(Calendar.YEAR) != 2) {
                                        Toast.makeText(SavedResponses.this, "This survey has expired. Re-activate before uploading responses.", Toast.LENGTH_LONG).show();
                                        SavedResponses.this.responses.setEnabled(true);
                                        return;
                                    }
                                }catch(JSONException e){
                                    QLog.printError(e);
                                    SavedResponses.this.responses.setEnabled(true);
                                    return;
                                }

                                try {
                                    // Only the exact, case-sensitive value Active starts the
                                    // upload. Any other value offers to activate the survey first,
                                    // and a missing field falls to the JSONException handler.
                                    if (new JSONObject(apiResult.toString()).getString("SurveyStatus").equals("Active")) {

                                        // If the survey is active, then start the upload to the server
                                        survey.setActive(true);

                                        // The active flag set above is saved, together with the
                                        // upload count, by updateSurvey in onPostExecute.
                                        new AsyncTask<Void, Void, UploadResponseException>() {

                                            @Override
                                            protected UploadResponseException doInBackground(Void... params) {

                                                UploadResponseException authFailed = null;
                                                // Uploads run one at a time in list order. A failure
                                                // does not stop the loop: later responses are still
                                                // tried, and only the last failure is kept. For
                                                // example, if three responses are selected and the
                                                // second fails, the completed count rises by two and
                                                // the toast shows the second response's error.
                                                for (Response r : selectedResponses) {
                                                    try {
                                                        QAPIRequest.uploadResponse(r);
                                                        survey.setCompletedUploads(survey.getCompletedUploads() + 1);
                                                        // updateAdapters posts its reload to the UI thread,
                                                        // so calling it from this background loop is
                                                        // allowed. The reload clears the selection, but the
                                                        // loop iterates its own list and is unaffected.
                                                        updateAdapters();

                                                    } catch (UploadResponseException e) {
                                                        authFailed = e;
                                                    }
                                                }
                                                return authFailed;
                                            }

                                            @Override
                                            protected void onPostExecute(UploadResponseException result) {
                                                // The survey is saved with its raised
                                                // completed-upload count whatever the outcome.
                                                // Utils.updateCounts then runs on it after the
                                                // message.
                                                QApplication.database.updateSurvey(survey);
                                                if (result == null) {
                                                    Toast.makeText(SavedResponses.this, "All responses have been uploaded", Toast.LENGTH_SHORT).show();
                                                    SavedResponses.this.responses.setEnabled(true);
                                                } else {
                                                    String errorMessage = Utils.getMessageFromQAPI(SavedResponses.this, result.getMessage(), UploadResponseException.fallbackMessage);
                                                    QLog.auditLog("Failed to upload partial response: " + errorMessage);
                                                    Toast.makeText(SavedResponses.this, errorMessage, Toast.LENGTH_LONG).show();
                                                    SavedResponses.this.responses.setEnabled(true);
                                                }
                                                Utils.updateCounts(survey, false);
                                            }
                                        }.execute();

                                    } else {
                                        // An inactive survey prompts the user to activate it.
                                        // setCancelable(false) blocks dismissing the dialog with
                                        // back or an outside tap, so the user must choose a
                                        // button.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SavedResponses.this);
                                        builder.setMessage(SavedResponses.this.getResources().getString(R.string.survey_modal_inactivity_error))
                                                .setCancelable(false)
                                                .setPositiveButton(SavedResponses.this.getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Activate the survey if they want to
                                                        new AsyncTask<Void, Void, Exception>() {
                                                            @Override
                                                            protected Exception doInBackground(Void... params) {

                                                                // Check if network is available
                                                                Boolean isNetworkAvailable = Utils.isNetworkOnline(SavedResponses.this);

                                                                // Without network no activation is attempted and
                                                                // null is returned. onPostExecute then retries the
                                                                // upload, and its own network check shows the
                                                                // network error.
                                                                if (isNetworkAvailable) {
                                                                    try {
                                                                        SurveyAPI.activateSurvey(survey.getSurveyID());
                                                                    } catch (Exception e) {
                                                                        QLog.printError(e);
                                                                        return e;
                                                                    }
                                                                }
                                                                return null;
                                                            }

                                                            @Override
                                                            protected void onPostExecute(Exception e) {
                                                                if (e == null) {
                                                                    // Success starts uploadResponses again with the same
                                                                    // selection. It fetches the bundle anew, so the
                                                                    // status check sees what the server now reports.
                                                                    uploadResponses(selectedResponses);
                                                                } else {
                                                                    // An activation failure shows the API's message as a
                                                                    // toast and re-enables the list.
                                                                    String errorMessage = Utils.getMessageFromQAPI(SavedResponses.this, e.getMessage(), "api_unexpected_error");
                                                                    Toast.makeText(SavedResponses.this, errorMessage, Toast.LENGTH_LONG).show();
                                                                    SavedResponses.this.responses.setEnabled(true);
                                                                }
                                                            }
                                                        }.execute();
                                                    }
                                                }).setNegativeButton(R.string.cancel, null);

                                        builder.create().show();

                                    }
                                } catch (JSONException e) {
                                    QLog.printError(e);
                                    SavedResponses.this.responses.setEnabled(true);
                                }
                            } else {
                                // An Error status, including one from an empty or malformed body,
                                // only logs and re-enables the list, with no message to the user.
                                QLog.debugLog("SavedResponses uploadResponses api error");
                                SavedResponses.this.responses.setEnabled(true);
                            }
                        }
                    }
                }.execute();

            } else {
                // If network is not available, tell the user what is wrong
                this.responses.setEnabled(true);
                // The list is re-enabled before the dialog. The dialog is skipped while the
                // activity is finishing or destroyed, using the same API 17 guard as the
                // background path.
                int errorMessage = R.string.survey_modal_network_error;
                boolean isFinishing = isFinishing();
                boolean isDestroyed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? isDestroyed() : false;
                if (!isFinishing && !isDestroyed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(errorMessage)).setCancelable(false).setNeutralButton(R.string.ok, null);
                    builder.create().show();
                }
            }

        } else {
            // Reached when the bulk upload is chosen with no rows ticked.
            this.responses.setEnabled(true);
        }
    }


    /**
     * Each row checkbox carries its row position as its tag, and the tag text is parsed to an
     * index into responsesList, so it must match the current rows. Ticking adds that Response to
     * the selection. Unticking removes the first entry equal to it.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if (isChecked) {
            responsesToBeEditedList.add(responsesList.get(Integer.parseInt(checkBox.getTag().toString())));
        } else {
            responsesToBeEditedList.remove(responsesList.get(Integer.parseInt(checkBox.getTag().toString())));
        }
    }
}
