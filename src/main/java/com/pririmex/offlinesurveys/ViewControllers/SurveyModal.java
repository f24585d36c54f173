/*
 * Shows one survey in a dialog-style screen: its name, pending and uploaded counts, and buttons to
 * download or refresh the definition, take, manage, resume and upload responses. Downloads run in
 * SurveyDownloadService, which reports back through local broadcasts; each receiver ignores events
 * whose surveyId differs from this screen's and updates the status line and buttons. An upload
 * runs SurveyDownloadTask to recheck the definition, then ResponseUploadTask, with
 * SurveyActivateTask in between when the survey is inactive; results return through the
 * implemented Context callbacks. The downloadingOrUploading flag and MainActivity's per-survey
 * uploading mark are shared by these paths, and init rebuilds the screen from the database on
 * resume and after each operation ends.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.SurveyAPI;
import com.pririmex.offlinesurveys.QFramework.UploadResponseException;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.services.SurveyDownloadService;
import com.pririmex.offlinesurveys.tasks.ResponseUploadTask;
import com.pririmex.offlinesurveys.tasks.SurveyActivateTask;
import com.pririmex.offlinesurveys.tasks.SurveyDownloadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the three tasks it starts: SurveyDownloadTask reports through
 * onSurveyDownloadComplete or onSurveyDownloadException, ResponseUploadTask through
 * onResponseProcessed and onResponseUploadComplete, and SurveyActivateTask through
 * onSurveyActivateComplete.
 */
public class SurveyModal extends AppCompatActivity implements View.OnClickListener, SurveyDownloadTask.Context, ResponseUploadTask.Context, SurveyActivateTask.Context {
    /**
     * Request code used when the location and audio permissions are asked for again after a
     * denial.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 200;
    /**
     * Loaded in onCreate and replaced from the database on every init, so counts changed in memory
     * by onResponseProcessed must be saved before init runs, as onResponseUploadComplete does.
     */
    private Survey survey;
    private QUser user;
    /**
     * Result object of the definition fetched during an upload; read only by
     * onSurveyDownloadComplete to check expiry and status.
     */
    private JSONObject surveyDef;
    private String errorMessage;
    private SharedPreferences prefs;
    /**
     * Taken from the launching intent; each broadcast receiver compares the broadcast's surveyId
     * against it to ignore events for other surveys.
     */
    private String surveyID;
    private Button closeButton;
    private Button refreshButton;
    private Button resumeResponseButton;
    private TextView refreshInfo;
    private TextView surveyTitle;
    private TextView recipientResponseCount;
    private TextView uploadedResponseCount;
    private TextView statusNotificationText;
    private LinearLayout takeSurveyButton;
    private LinearLayout manageSurveyButton;
    private LinearLayout uploadResponsesButton;
    private LinearLayout responseCountLayout;
    private TextView takeSurveyButtonTextView;
    /**
     * Snapshot of unuploaded responses taken by uploadResponses, later passed as an array to
     * ResponseUploadTask once the definition check passes.
     */
    private ArrayList<Response> responsesToUpload;
    private ImageView downloadImageView;
    /**
     * Counts init's retries when the survey has no name; only init changes it and never resets it,
     * so at most five retries happen over the activity's life.
     */
    private int retryCount = 0;
    /**
     * True while a download or upload runs. Set by the download-start receiver and by
     * enableButtons(false) or enableRefreshButton(false); cleared by the finish receiver, the
     * inactive-cancel handler, enableButtons(true) and enableRefreshButton(true). init and
     * onResume read it to decide whether buttons may be enabled.
     */
    private boolean downloadingOrUploading = false;

    /**
     * Mirrors an upload's start into this screen: upload is disabled and the spinner shown with
     * the uploading status.
     */
    private BroadcastReceiver responsesUploading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                uploadResponsesButton.setEnabled(false);
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_uploading), true);
            }
        }
    };

    /**
     * On completion the status returns to ready before init reloads counts; init can still switch
     * back to the uploading state if MainActivity still marks this survey as uploading.
     */
    private BroadcastReceiver responsesCompletedUploading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                init();
                uploadResponsesButton.setEnabled(true);
            }
        }
    };

    /**
     * Marks the screen busy and greys out every button; onSurveyDownloadFinish is what clears the
     * flag again.
     */
    private BroadcastReceiver onSurveyDownloadStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_checking), true);
                downloadingOrUploading = true;
                disableButtons();
            }
        }
    };

    private BroadcastReceiver onDownloadSurveySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver onDownloadSurveyDefinitionError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                String errorText = intent.getStringExtra("errorMessage");
                // Without a message, the generic download error is shown and refresh is
                // re-enabled, which also clears the busy flag. With a message, only an alert is
                // shown and status and buttons stay as they were.
                if (errorText == null || errorText.isEmpty()) {
                    updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_download_error), false);
                    enableRefreshButton(true);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SurveyModal.this);
                    builder.setMessage(errorText).setNeutralButton(R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    };

    /**
     * The inactivity dialog cannot be dismissed by back or an outside touch, so the user must pick
     * Activate or Cancel.
     */
    private BroadcastReceiver onSurveyInactive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SurveyModal.this);
                builder.setMessage(getResources().getString(R.string.survey_modal_download_inactivity_error)).setCancelable(false).setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Activation runs off the UI thread. If the activity is closing or the
                        // device is offline, no request is sent and null is returned, so
                        // onPostExecute calls refresh(false); offline, refresh then only writes
                        // the connectivity error.
                        new AsyncTask<Void, Void, APIException>() {
                            @Override
                            protected APIException doInBackground(Void... params) {

                                final boolean isFinishing = isFinishing();
                                // isDestroyed exists only from API 17, so older devices rely on
                                // isFinishing alone.
                                final boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();

                                if(!isFinishing && !isDestroy)
                                {
                                    if(Utils.isNetworkOnline(SurveyModal.this))
                                    {
                                        // Called from the worker thread;
                                        // updateSurveyStatusNotification posts its work to the UI
                                        // thread.
                                        updateSurveyStatusNotification(getResources().getString(R.string.activating), true);
                                        try {
                                            SurveyAPI.activateSurvey(survey.getSurveyID());
                                        } catch (APIException e) {
                                            QLog.printError(e);
                                            // The exception is returned rather than thrown so
                                            // onPostExecute, on the UI thread, can show its
                                            // message.
                                            return e;
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(APIException exception) {
                                final boolean isFinishing = isFinishing();
                                final boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
                                // The activity may have closed while the request ran; its views
                                // are left alone in that case.
                                if(!isFinishing && !isDestroy) {
                                    if (exception != null) {
                                        String message = Utils.getMessageFromQAPI(SurveyModal.this, exception.getMessage(), "api_unexpected_error");
                                        updateSurveyStatusNotification(message, false);
                                        takeSurveyButton.setEnabled(true);
                                        closeButton.setEnabled(true);
                                    } else {
                                        // After activation the download service is started again
                                        // with forceRefresh false.
                                        refresh(false);
                                    }
                                }
                            }
                        }.execute();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves the survey undownloaded: only take and close are
                        // re-enabled, and the busy flag is cleared so the next init or onResume
                        // does not treat the screen as busy.
                        updateSurveyStatusNotification(getResources().getString(R.string.download_to_continue), false);
                        downloadingOrUploading = false;
                        takeSurveyButton.setEnabled(true);
                        closeButton.setEnabled(true);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private BroadcastReceiver onCheckSurveyCompatibilitySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // Compatibility success only reveals the resume button; the rest of the state is
                // handled by the parse receivers.
                resumeResponseButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private BroadcastReceiver onCheckSurveyCompatibilityError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                Toast.makeText(SurveyModal.this, QApplication.context.getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private BroadcastReceiver onSurveyIncompatible = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The survey arrives as a serialized extra, not an id. The compatibility dialog is
            // shown for any survey's broadcast; only the status and buttons are gated on this
            // screen's id.
            Survey survey = (Survey) intent.getSerializableExtra("survey");
            String surveyId = survey.getSurveyID();
            String compatible = intent.getStringExtra("compatible");
            new AlertDialog.Builder(SurveyModal.this)
                    .setTitle(R.string.compatibility_issues).setMessage(compatible)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            if (surveyId.equals(surveyID)) {
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_incompatible), false);
                // A survey already downloaded keeps refresh, manage and upload; otherwise only
                // close and a download button are offered.
                if (survey.isDownloaded()) {
                    enableRefreshButton(true);
                    manageSurveyButton.setEnabled(true);
                    uploadResponsesButton.setEnabled(true);
                } else {
                    closeButton.setEnabled(true);
                    takeSurveyButtonTextView.setText(getResources().getString(R.string.download_survey));
                    takeSurveyButton.setEnabled(true);
                }
            }
        }
    };

    private BroadcastReceiver onParseSurveyStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // Parsing keeps the spinner on; the success or error receiver below ends that
                // state.
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_parsing), true);
            }
        }
    };

    private BroadcastReceiver onParseSurveySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Survey survey = (Survey) intent.getSerializableExtra("survey");
            if (survey.getSurveyID().equals(surveyID)) {
                updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                takeSurveyButtonTextView.setText(getResources().getString(R.string.take_survey));
                // The last-refreshed time uses a US-locale month, day, year and 12-hour clock
                // pattern. enableButtons(true) below also clears MainActivity's uploading mark.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US);
                refreshInfo.setText(QApplication.context.getString(R.string.last_refreshed) + " " + sdf.format(survey.getLastRefreshed().getTime()));
                downloadImageView.setVisibility(View.INVISIBLE);
                responseCountLayout.setVisibility(View.VISIBLE);
                enableButtons(true);
            }
        }
    };

    private BroadcastReceiver onParseSurveyError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // Handled like a definition error that has no message: generic error status and
                // refresh enabled.
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_download_error), false);
                enableRefreshButton(true);
            }
        }
    };

    private BroadcastReceiver onSurveyDownloadFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // The busy flag is cleared before init so init may enable the buttons. The spinner
                // is hidden last, after init has set the status text.
                downloadingOrUploading = false;
                init();
                findViewById(R.id.surveyStatusNotificationProgressView).setVisibility(View.INVISIBLE);
            }
        }
    };

    private BroadcastReceiver onSurveyDownloadFatal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // Unlike the parse error, a fatal failure does not touch any button; they stay as
                // they were.
                Toast.makeText(SurveyModal.this, QApplication.context.getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_download_error), false);
            }
        }
    };

    private BroadcastReceiver onNoInternetConnectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("surveyId").equals(surveyID)) {
                // Only the status text changes; buttons and the busy flag are unchanged.
                updateSurveyStatusNotification(getResources().getString(R.string.survey_modal_connectivity_error), false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this modal is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView adds content, which is why this
        // call comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.survey_modal);
        // Phones are locked to portrait; large layouts may rotate.
        if (!MainActivity.isLargeLayout) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);

        Intent i = getIntent();
        // The extra named Survey carries the survey id, not a Survey object.
        this.surveyID = i.getStringExtra("Survey");
        this.survey = QApplication.database.getSurvey(surveyID);
        // The user is passed on to the download service and to the upload and activation tasks.
        this.user = QApplication.database.getUser();

        this.refreshButton = (Button) findViewById(R.id.surveyRefreshButton);
        this.refreshButton.setOnClickListener(this);
        this.refreshButton.setTypeface(QApplication.HVN);
        this.closeButton = (Button) findViewById(R.id.surveyCloseButton);
        this.closeButton.setOnClickListener(this);
        this.closeButton.setTypeface(QApplication.HVN);
        this.resumeResponseButton = (Button) findViewById(R.id.surveyResumeResponsesButton);
        this.resumeResponseButton.setOnClickListener(this);
        this.resumeResponseButton.setTypeface(QApplication.HVN);


        this.takeSurveyButtonTextView = (TextView) findViewById(R.id.surveyTakeSurveyButtonTextView);
        takeSurveyButtonTextView.setTypeface(QApplication.HVN);
        this.takeSurveyButton = (LinearLayout) findViewById(R.id.surveyTakeSurveyButton);
        this.takeSurveyButton.setOnClickListener(this);
        this.manageSurveyButton = (LinearLayout) findViewById(R.id.surveyManageSurveyButton);
        this.manageSurveyButton.setOnClickListener(this);
        this.uploadResponsesButton = (LinearLayout) findViewById(R.id.surveyUploadResponsesButton);
        this.uploadResponsesButton.setOnClickListener(this);

        this.surveyTitle = (TextView) findViewById(R.id.surveyTitleTextView);
        this.surveyTitle.setTypeface(QApplication.HVN);
        this.refreshInfo = (TextView) findViewById(R.id.surveyRefreshInfo);
        this.refreshInfo.setTypeface(QApplication.HVN, Typeface.ITALIC);
        this.recipientResponseCount = (TextView) findViewById(R.id.surveyRecipientResponseTextView);
        this.recipientResponseCount.setTypeface(QApplication.HVN);
        this.uploadedResponseCount = (TextView) findViewById(R.id.surveyUploadedResponseTextView);
        this.uploadedResponseCount.setTypeface(QApplication.HVN);
        this.statusNotificationText = (TextView) findViewById(R.id.surveyStatusNotificationTextView);
        this.statusNotificationText.setTypeface(QApplication.HVN, Typeface.ITALIC);
        this.responseCountLayout = (LinearLayout) findViewById(R.id.surveyResponseCountLayout);
        this.downloadImageView = (ImageView) findViewById(R.id.downloadImage);


        ((TextView) findViewById(R.id.mstv)).setTypeface(QApplication.HVN);
        ((TextView) findViewById(R.id.ustv)).setTypeface(QApplication.HVN);
        ((TextView) findViewById(R.id.textView5)).setTypeface(QApplication.HVN);
        ((TextView) findViewById(R.id.textView6)).setTypeface(QApplication.HVN);

        // Receivers are registered here and removed in onDestroy, so broadcasts still reach the
        // screen while it is paused; init itself is left to onResume. A receiver added here needs
        // its matching unregister there.
        LocalBroadcastManager.getInstance(this).registerReceiver(responsesCompletedUploading, new IntentFilter("upload-complete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(responsesUploading, new IntentFilter("upload-started"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onSurveyDownloadStart, new IntentFilter(SurveyDownloadService.SurveyDownloadStart));
        LocalBroadcastManager.getInstance(this).registerReceiver(onDownloadSurveySuccess, new IntentFilter(SurveyDownloadService.DownloadSurveyDefinitionSuccess));
        LocalBroadcastManager.getInstance(this).registerReceiver(onDownloadSurveyDefinitionError, new IntentFilter(SurveyDownloadService.DownloadSurveyDefinitionError));
        LocalBroadcastManager.getInstance(this).registerReceiver(onSurveyInactive, new IntentFilter(SurveyDownloadService.SurveyInactive));
        LocalBroadcastManager.getInstance(this).registerReceiver(onCheckSurveyCompatibilitySuccess, new IntentFilter(SurveyDownloadService.CheckSurveyCompatibilitySuccess));
        LocalBroadcastManager.getInstance(this).registerReceiver(onCheckSurveyCompatibilityError, new IntentFilter(SurveyDownloadService.CheckSurveyCompatibilityError));
        LocalBroadcastManager.getInstance(this).registerReceiver(onSurveyIncompatible, new IntentFilter(SurveyDownloadService.SurveyIncompatible));
        LocalBroadcastManager.getInstance(this).registerReceiver(onParseSurveyStart, new IntentFilter(SurveyDownloadService.ParseSurveyStart));
        LocalBroadcastManager.getInstance(this).registerReceiver(onParseSurveySuccess, new IntentFilter(SurveyDownloadService.ParseSurveySuccess));
        LocalBroadcastManager.getInstance(this).registerReceiver(onParseSurveyError, new IntentFilter(SurveyDownloadService.ParseSurveyError));
        LocalBroadcastManager.getInstance(this).registerReceiver(onSurveyDownloadFatal, new IntentFilter(SurveyDownloadService.SurveyDownloadFatal));
        LocalBroadcastManager.getInstance(this).registerReceiver(onSurveyDownloadFinish, new IntentFilter(SurveyDownloadService.SurveyDownloadFinish));
        LocalBroadcastManager.getInstance(this).registerReceiver(onNoInternetConnectivity, new IntentFilter(SurveyDownloadService.NoInternetConnectivity));
    }

    /**
     * Unregisters all fifteen receivers before the superclass teardown, so no broadcast reaches a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responsesCompletedUploading);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responsesUploading);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadStart);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onDownloadSurveySuccess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onDownloadSurveyDefinitionError);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onCheckSurveyCompatibilitySuccess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onCheckSurveyCompatibilityError);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyInactive);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyIncompatible);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onParseSurveyStart);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onParseSurveySuccess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onParseSurveyError);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadFinish);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadFatal);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNoInternetConnectivity);
        super.onDestroy();
    }


    /**
     * Rebuilds the screen from the database: counts, the resume label, then either the downloaded
     * state or the download state. The download state discards any stored definition. Called from
     * onResume, after a download or upload finishes, and recursively while the name is missing.
     */
    private void init() {
        Utils.updateCounts(survey, false);
        // The survey is re-read after Utils.updateCounts, so the fields below come from the
        // database and not from the earlier object.
        this.survey = QApplication.database.getSurvey(surveyID);
        surveyTitle.setText(survey.getName());
        recipientResponseCount.setText("" + survey.getPendingCount());
        recipientResponseCount.invalidate();
        uploadedResponseCount.setText("" + survey.getCompletedUploads());
        uploadedResponseCount.invalidate();
        // Example: with 3 partial responses the label is the incomplete-responses text followed by
        // (3); with 0 it is the plain text.
        String resumeResponsesText = survey.getPartialCount() > 0 ?  (QApplication.context.getString(R.string.incomplete_responses) + " (" +  survey.getPartialCount() + ")"): QApplication.context.getString(R.string.incomplete_responses);
        resumeResponseButton.setVisibility(View.VISIBLE);
        resumeResponseButton.setText(resumeResponsesText);


        if(survey == null)
            QLog.debugLog("survey null in SurveyModal.init");

        if(survey.getSurveyID() == null)
            QLog.debugLog("surveyId null in SurveyModal.init");

        // The downloaded state needs all three: an id, a stored definition and the downloaded
        // flag. Missing any one sends the screen to download mode.
        if(survey.getSurveyID() != null && QApplication.database.getDefinition(survey.getSurveyID()) != null && survey.isDownloaded()) {
            this.takeSurveyButtonTextView.setText(getResources().getString(R.string.take_survey));
            if(survey.getLastRefreshed() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US);
                refreshInfo.setText(QApplication.context.getString(R.string.last_refreshed) + sdf.format(survey.getLastRefreshed().getTime()));
            }
            downloadImageView.setVisibility(View.INVISIBLE);
            responseCountLayout.setVisibility(View.VISIBLE);
            // While busy, the buttons stay disabled even though the survey is ready.
            if(!this.downloadingOrUploading) {
                enableButtons(true);
                // A non-empty errorMessage keeps the status from being reset to ready; it is
                // cleared afterwards, so only one init skips the reset.
                if(this.errorMessage == null || this.errorMessage.isEmpty())
                    updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                this.errorMessage = "";
            } else {
                disableButtons();
            }
        } else {
            try
            {
                // Without a usable definition, both the stored copy and the private file named by
                // the survey id are discarded, so the next take-survey tap downloads afresh.
                QApplication.database.updateSurveyDefinition(surveyID, null);
            } catch (Exception e) {
                QLog.printError(e);
                Toast.makeText(SurveyModal.this, QApplication.context.getString(R.string.refresh_survey), Toast.LENGTH_SHORT).show();
            }
            deleteFile(surveyID);

            this.takeSurveyButtonTextView.setText(getResources().getString(R.string.download_survey));
            downloadImageView.setVisibility(View.VISIBLE);
            responseCountLayout.setVisibility(View.INVISIBLE);
            refreshButton.setEnabled(false);
            manageSurveyButton.setEnabled(false);
            uploadResponsesButton.setEnabled(false);
            resumeResponseButton.setEnabled(false);

            closeButton.setEnabled(true);
            takeSurveyButton.setEnabled(true);

            // A downloaded but invalid survey still lets the user manage it and upload its
            // responses.
            if(survey.isDownloaded() && !survey.isValid())
            {
                manageSurveyButton.setEnabled(true);
                uploadResponsesButton.setEnabled(true);
            }
        }

        // A missing name triggers up to five recursive init calls in total; once retryCount
        // reaches five, later calls only log.
        if(survey.getName() == null)
        {
            if(retryCount < 5) {
                retryCount++;
                init();
            } else {
                QLog.debugLog("survey tried to download 5 times and failed");
            }
        }

        // MainActivity keeps a per-survey uploading mark that outlives this screen. While it is
        // set, upload stays disabled and the uploading status replaces whatever status was set
        // above.
        if (MainActivity.areSurveyResponsesUploading(surveyID)) {
            uploadResponsesButton.setEnabled(false);
            updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_uploading), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any permission in the result was denied, all three are requested again, once; the
        // loop stops at the first denial. Each further denial repeats the request.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(SurveyModal.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_ASK_PERMISSIONS);
                break;
            }
        }
    }

    private void updateCountVisuals() {
        // Posted to the UI thread so it can be called from any thread, as from
        // onResponseProcessed.
        runOnUiThread(new Runnable() {
            public void run() {
                recipientResponseCount.setText("" + survey.getPendingCount());
                uploadedResponseCount.setText("" + survey.getCompletedUploads());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init restores state from the database. The extra enable turns back on the take button
        // that was disabled when the survey was opened.
        init();
        if (!downloadingOrUploading) {
            takeSurveyButton.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.returningFromBackground = false;
    }

    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.surveyCloseButton:
                finish();
                break;
            case R.id.surveyManageSurveyButton:
                i = new Intent(this, ManageSurveyViewModal.class);
                i.putExtra("SurveyID", survey.getSurveyID());
                startActivity(i);
                break;
            case R.id.surveyRefreshButton:
                QLog.auditLog("User refreshing definition for surveyid: " + survey.getSurveyID());
                refresh(true);
                break;
            case R.id.surveyResumeResponsesButton:
                i = new Intent(this, SavedResponses.class);
                i.putExtra("SurveyID", survey.getSurveyID());
                startActivity(i);
                break;
            case R.id.surveyTakeSurveyButton:
                // Without a stored definition, the tap downloads instead of opening the survey.
                // Otherwise the button is disabled so repeated taps cannot open the survey screen
                // twice; onResume enables it again when not busy.
                if(QApplication.database.getDefinition(survey.getSurveyID()) == null) {
                    QLog.auditLog("Definition not in database, refreshing for surveyid: " + survey.getSurveyID());
                    refresh(false);
                } else {
                    takeSurveyButton.setEnabled(false);
                    i = new Intent(this, SurveyViewModal.class);
                    i.putExtra("SurveyID", survey.getSurveyID());
                    startActivity(i);
                }
                break;
            case R.id.surveyUploadResponsesButton:
                QLog.auditLog("User uploading responses for surveyid: " + survey.getSurveyID());
                // The uploading mark is set before the upload starts. It is cleared by
                // enableButtons(true), which the upload's completion and failure paths call.
                MainActivity.setSurveyResponsesUploading(survey.getSurveyID(), true);
                uploadResponses();
                break;
        }
    }

    /**
     * Hands the download to SurveyDownloadService with the survey id, user, files directory and
     * force flag; progress returns through the local broadcasts registered in onCreate.
     * forceRefresh is true only from the refresh button. Offline, only the status text changes: no
     * spinner and no service start.
     */
    private void refresh(boolean forceRefresh) {
        if(Utils.isNetworkOnline(this)) {
            findViewById(R.id.surveyStatusNotificationProgressView).setVisibility(View.VISIBLE);
            Intent intent = new Intent(SurveyModal.this, SurveyDownloadService.class);
            intent.putExtra("surveyId", surveyID);
            intent.putExtra("user", user);
            intent.putExtra("filesPath", getFilesDir().getAbsolutePath());
            intent.putExtra("forceRefresh", forceRefresh);
            startService(intent);
        } else {
            statusNotificationText.setText(R.string.survey_modal_connectivity_error);
        }
    }

    /**
     * First step of the upload chain. Unuploaded responses are snapshotted, then
     * SurveyDownloadTask fetches the definition so onSurveyDownloadComplete can check expiry and
     * status before anything is sent. With nothing to upload, it only restores the buttons.
     */
    private void uploadResponses() {
        uploadResponsesButton.setEnabled(false);
        responsesToUpload = QApplication.database.getUnuploadedResponsesForSurvey(surveyID, false);
        if(responsesToUpload.size() > 0) {
            if(Utils.isNetworkOnline(this)) {
                updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_uploading), true);
                new SurveyDownloadTask(this).execute(new SurveyDownloadTask.Request(this, user, surveyID));
            } else {
                alertNoConnection();
            }
        } else {
            enableButtons(true);
        }
    }

    @Override
    public void onSurveyDownloadComplete(String resultStr) {
        JSONObject result = null;
        String statusResults = "";

        try {
            result = new JSONObject(resultStr);
            // The status is read from the Meta object and the definition from Result. A missing
            // Meta is a parse error; absent keys within fall through to the defaults.
            statusResults = result.getJSONObject("Meta").optString("Status", "Error");
            surveyDef = result.optJSONObject("Result");
        } catch (JSONException err) {
            QLog.debugLog("SurveyModal uploadResponses json error");
            QLog.debugLog("Result: " + resultStr);
            QLog.printError(err);
            updateSurveyStatusNotification(getResources().getString(R.string.survey_view_survey_status_download_error), false);
            enableRefreshButton(true);
            result = new JSONObject();
            statusResults = "Error";
        }

        // Example: Status Success passes. If parsing failed, the catch has already shown a
        // download error, and the error branch below still runs on an empty result, showing an
        // alert and the upload error.
        if (!statusResults.equalsIgnoreCase("Error")) {
            try {
                // A definition past its expiration date shows a blocking alert and nothing is
                // uploaded; an expiration date whose year is 2 skips the alert. Missing
                // SurveyOptions or a missing date throws into the catch below.
                Calendar expirationDate = Utils.convertToCal(surveyDef.getJSONObject("SurveyOptions").getString("SurveyExpirationDate"));
                if (!Calendar.getInstance().before(expirationDate) && expirationDate.get(Calendar.YEAR) != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.survey_modal_expired_error)).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                            enableButtons(true);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else if (surveyDef.getString("SurveyStatus").equals("Active")) {
                    survey.setActive(true);
                    new ResponseUploadTask(this).execute(responsesToUpload.toArray(new Response[responsesToUpload.size()]));
                } else {
                    // Any other status offers activation. A successful SurveyActivateTask restarts
                    // uploadResponses through onSurveyActivateComplete; cancel restores the
                    // buttons.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.survey_modal_inactivity_error)).setCancelable(false).setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateSurveyStatusNotification(getResources().getString(R.string.activating), true);
                            new SurveyActivateTask(SurveyModal.this).execute(new SurveyActivateTask.Request(SurveyModal.this, survey, user));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                            enableButtons(true);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } catch (Exception err) {
                // Any failure while reading the definition, including a null Result, ends here
                // with the upload error and restored buttons.
                QLog.printError(err);
                updateSurveyStatusNotification(getResources().getString(R.string.survey_modal_upload_error), false);
                enableButtons(true);
            }
        } else {
            // The top-level Error value is wrapped in an APIException, and its message is mapped
            // by Utils.getMessageFromQAPI with APIException.fallbackMessage as the default.
            String message = Utils.getMessageFromQAPI(this, new APIException(result.optString("Error")).getMessage(), APIException.fallbackMessage);
            // A failure to show the alert is swallowed, so the status and buttons below are still
            // restored.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setNeutralButton(R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {}

            QLog.debugLog("SurveyModal uploadResponses api error");
            QLog.debugLog("Result: " + resultStr);
            updateSurveyStatusNotification(getResources().getString(R.string.survey_modal_upload_error), false);
            enableButtons(true);
        }
    }

    @Override
    public void onSurveyDownloadException(Exception e) {
        // Only the "NoConnection" failure gets its alert. Any failure shows the upload error and
        // restores the buttons.
        if (e != null) {
             if("NoConnection".equals(e.getMessage())) {
                alertNoConnection();
            }
            updateSurveyStatusNotification(getResources().getString(R.string.survey_modal_upload_error), false);
            enableButtons(true);
        }
    }

    @Override
    public synchronized void onResponseProcessed(boolean success, boolean preview) {
        if (!success) {
            return;
        }
        //make counts
        survey.setCompletedUploads(survey.getCompletedUploads() + 1);
        if (!preview) {
            survey.setPendingCount(survey.getPendingCount() - 1);
            updateCountVisuals();
        }
    }

    @Override
    public void onResponseUploadComplete(UploadResponseException exception) {
        // The in-memory counts from onResponseProcessed are saved first, because init below
        // re-reads the survey and would otherwise discard them.
        QApplication.database.updateSurvey(survey);

        if(exception == null) {
            updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
        } else {
            // On failure, the mapped message is shown in an alert only while the activity is
            // alive; the status text is not changed here.
            String message = Utils.getMessageFromQAPI(this, exception.getMessage(), UploadResponseException.fallbackMessage);
            final boolean isFinishing = isFinishing();
            final boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
            if(!isFinishing && !isDestroy) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SurveyModal.this);
                builder.setMessage(message).setNeutralButton(R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        // Buttons and the uploading mark are restored on both outcomes, then counts are recomputed
        // and the screen rebuilt.
        enableButtons(true);
        Utils.updateCounts(survey, true);
        init();
    }

    @Override
    public void onSurveyActivateComplete(Exception exception) {
        // Success re-enters uploadResponses, which repeats the definition check before uploading.
        // For NoConnection, the buttons are restored only by the alert's OK button; other errors
        // restore them at once.
        if(exception == null) {
            uploadResponses();
        } else if ("NoConnection".equals(exception.getMessage())) {
            alertNoConnection();
        } else {
            updateSurveyStatusNotification(Utils.getMessageFromQAPI(this, exception.getMessage(), "api_unexpected_error"), false);
            enableButtons(true);
        }
    }

    private void alertNoConnection() {
        // Skipped while the activity is closing, since a dialog on a closing window can throw.
        final boolean isFinishing = isFinishing();
        final boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        if(!isFinishing && !isDestroy) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SurveyModal.this);
            int errorMsg;
            // Being online at this moment picks the internet error text; being offline picks the
            // network error text. OK is the only way out and restores the status and buttons.
            if(Utils.isNetworkOnline(SurveyModal.this))
            {
                errorMsg = R.string.survey_modal_internet_error;
            } else {
                errorMsg = R.string.survey_modal_network_error;
            }
            builder.setMessage(getResources().getString(errorMsg)).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    updateSurveyStatusNotification(getResources().getString(R.string.ready_to_collect), false);
                    enableButtons(true);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * Updates the Status TextView with a status message. Enables and disables progress spinner if an operation is in progress or not.
     *
     * @param message the text to be set into the Status TextView
     * @param enableSpinner enables/disables progress spinner
     */
    private void updateSurveyStatusNotification(final String message, final Boolean enableSpinner) {
        // Posts to the UI thread, so background callers such as the activation task may use it.
        // The views are looked up by id on each call.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.surveyStatusNotificationTextView)).setText(message);
                if(enableSpinner)
                    findViewById(R.id.surveyStatusNotificationProgressView).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.surveyStatusNotificationProgressView).setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Passing true clears MainActivity's uploading mark at once and enables all six buttons on the
     * UI thread. Passing false only sets the busy flag and disables nothing; that is
     * disableButtons' job.
     */
    private void enableButtons(final Boolean enabled) {
        if(enabled) {
            MainActivity.setSurveyResponsesUploading(surveyID, false);
        }

        runOnUiThread(new Runnable() {
            public void run() {
                downloadingOrUploading = !enabled;
                if(enabled) {
                    closeButton.setEnabled(enabled);
                    refreshButton.setEnabled(enabled);
                    takeSurveyButton.setEnabled(enabled);
                    manageSurveyButton.setEnabled(enabled);
                    uploadResponsesButton.setEnabled(enabled);
                    resumeResponseButton.setEnabled(enabled);
                }
            }
        });

    }

    /**
     * Disables the six buttons without touching the busy flag; callers set that themselves.
     */
    private void disableButtons() {
        runOnUiThread(new Runnable() {
            public void run() {
                closeButton.setEnabled(false);
                refreshButton.setEnabled(false);
                takeSurveyButton.setEnabled(false);
                manageSurveyButton.setEnabled(false);
                uploadResponsesButton.setEnabled(false);
                resumeResponseButton.setEnabled(false);
            }
        });

    }
    /**
     * Changes only the refresh button, but also sets the busy flag to the opposite value, so
     * enabling refresh marks the screen idle.
     */
    private void enableRefreshButton(final Boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                downloadingOrUploading = !enabled;
                refreshButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Falls through to the default back handling, which finishes the modal like the close button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
