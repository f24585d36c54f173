/*
 * Hosts a survey engine, loaded as a local HTML page into a WebView, and carries data both ways
 * between the engine and the device. Startup runs onCreate, then initSurvey, configureWebview,
 * loadJFE and setupButtons. By then the engine can pull the survey definition, options, any saved
 * session, contact and extra data from the NativeInterface bridge. The engine reports back by
 * loading URLs that carry JS_KEY or by calling triggerEvent, and both paths end in
 * handleJSRequest. That method stores complete and partial responses in the database, opens file
 * pickers, builds thumbnails, starts audio recording and shows dialogs. A shared
 * FileUploadHandler, flags such as isEnded and restarting, and a kiosk handler that restarts the
 * survey after inactivity tie these steps together.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pririmex.offlinesurveys.C;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.services.audio.AudioRecorderService;
import com.pririmex.offlinesurveys.services.audio.AudioRecordingName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity where the survey definition, logic and JSON data are injected into the
 * JFE. The JFE is displayed inside a layer that houses the buttons for controls.
 */
public class SurveyViewModal extends FragmentActivity implements LocationListener {
    private static final String TAG = SurveyViewModal.class.getSimpleName();
    /**
     * Marker that separates an event key from its value in URLs the engine loads. onLoadResource
     * splits on it, and shouldOverrideUrlLoading leaves any URL containing it inside the WebView.
     * String.split treats it as a regex, but it contains no metacharacters, so it matches
     * literally.
     */
    private static final String JS_KEY = ":##sendToApp##";
    /**
     * Rewritten on each loadJFE call from the app's private files directory, so it always points
     * at the engine copy inside that directory.
     */
    private static String PATH_JFE;

    /**
     * Request code shared by both file pickers; onActivityResult ignores results that carry any
     * other code.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Loaded in initSurvey from the "SurveyID" intent extra. Its ID prefixes most preference keys
     * read here, such as "<id>Kiosk" or "<id>SurveyResetTimer".
     */
    private Survey survey;
    private String contact;
    /**
     * Holds files attached per question ID. reloadWebView replaces it, so a restarted survey
     * starts with no attachments.
     */
    private FileUploadHandler fileUploadHandler;
    private SharedPreferences prefs;

    private Button closeButton;
    /**
     * Current visibility of the close button. It starts from the ShowCloseButton preference and is
     * flipped by toggleCloseButton on each three-finger double tap.
     */
    private boolean closeButtonVisible;
    private Button restartButton;

    private WebView surveyView;

    /**
     * Non-null only while location updates are registered. Declining GPS and onDestroy rely on
     * this, and shouldStoreNewLocation rejects every fix once it is null.
     */
    private LocationManager locationManager;


    public Survey getSurvey() {
        return survey;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Exposed because the static PasscodeDialog reads the ended state through its activity
     * reference rather than through the private field.
     */
    public Boolean getIsEnded() {
        return isEnded;
    }

    /**
     * Question ID whose file picker is open. It is set before the picker launches and read in
     * onActivityResult and setFileMetadata, so a second picker opened before the first returns
     * replaces it.
     */
    String currentUPQID;

    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT. When the picker result carries no
     * data URI, onActivityResult reads the captured photo from here.
     */
    private Uri imageUri;


    private LinearLayout countDown;
    private Handler handler;
    private Runnable restartTask;
    private Runnable countDownTask;

    /**
     * Seconds left on the kiosk countdown overlay. resetTimer and setupKioskHandler set it to 5,
     * and countDownTask shows and decrements it.
     */
    private int countDownCounter;

    /**
     * Set true on the engine's "ready" event. Until then shouldStoreNewLocation discards every
     * fix.
     */
    private Boolean isStarted = false;
    private Boolean isEnded = false;
    /**
     * Set when the user declines to save or confirms a restart. The "partial" handler then marks
     * the stored response as uploaded and gives it a pause date.
     */
    private Boolean userCanceledBoolean = false;
    /**
     * When true, the "partial" handler restarts the survey after storing it instead of finishing
     * the activity.
     */
    private Boolean restarting = false;
    /**
     * Name given in the save-partial dialog. A non-empty value makes the stored response a
     * resumable partial under that name.
     */
    private String partialName = "";
    public String getPartialName() { return partialName; }
    public void setPartialName(String partialName){ this.partialName = partialName;}
    public void setRestarting(Boolean restartingBoolean) { this.restarting = restartingBoolean;}
    public WebView getSurveyView() { return surveyView; }
    public void setUserCanceledBoolean(Boolean userCanceledBoolean){this.userCanceledBoolean = userCanceledBoolean;}
    /**
     * Accuracy in metres of the last stored fix. It is compared only when a new fix has the same
     * decimal precision as the stored one, so the large start value never blocks a fix.
     */
    private float accuracy = 10000;
    /**
     * Kept as BigDecimal so shouldStoreNewLocation can compare decimal scale, meaning the number
     * of printed digits after the point.
     */
    private BigDecimal latitude = null;
    private BigDecimal longitude = null;
    private String currentResponseGUID;

    // receives the combined audio file once a recording has ended
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The recorder's combined output arrives as a serialized File extra, and the question
            // it belongs to arrives in "questionId".
            File audioFile = (File) intent.getExtras().get("combinedFile");
            String questionId = intent.getStringExtra("questionId");
            if (audioFile != null) {
                try {
                    // Copies the recording into upload storage under the question ID. get then
                    // returns the stored file name, which is sent to the engine along with the
                    // original name and the length narrowed to int.
                    fileUploadHandler.put(questionId, new FileInputStream(audioFile));
                    String securedFileName = fileUploadHandler.get(questionId);
                    setAudioRecordingMetadata(questionId, securedFileName, audioFile.getName(), (int) audioFile.length());
                } catch (Exception e) {
                    Log.d("CombineAudio", "Unable to save audio to file upload location", e);
                }
            } else {
                Toast.makeText(SurveyViewModal.this, QApplication.context.getString(R.string.unable_to_save_file), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the survey is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        contact = getIntent().getStringExtra("contact");
        // initSurvey calls setContentView, so the layout exists before the workaround is attached
        // and before the receiver is registered.
        initSurvey();
        AndroidBug5497Workaround.assistActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is switched on only for debuggable builds, and only on
            // KitKat and later, where the API exists.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // LocalBroadcastManager.getInstance returns one manager per application. Registering
        // through the application context here and unregistering through the activity in onDestroy
        // therefore reach the same manager.
        LocalBroadcastManager.getInstance(QApplication.context).registerReceiver(
                mMessageReceiver, new IntentFilter("endAudioRecording"));
    }

    private void broadcastSurveyViewInit() {
        // Tells local listeners which survey is now on screen; broadcastSurveyViewDestroyed sends
        // the matching closing event.
        Intent intent = new Intent("SurveyViewInit");
        intent.putExtra("surveyId", survey.getSurveyID());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void broadcastSurveyViewDestroyed() {
        Intent intent = new Intent("SurveyViewDestroyed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void initSurvey() {
        fileUploadHandler = new FileUploadHandler(this);

        // Every later step reads this survey's ID, so the "SurveyID" extra must name a stored
        // survey.
        survey = QApplication.database.getSurvey(getIntent().getStringExtra("SurveyID"));
        broadcastSurveyViewInit();
        try {
            // Records the survey ID for crash reports; any failure here is ignored so it cannot
            // stop the survey from opening.
            Crashlytics.setString(QApplication.context.getString(R.string.most_recent_survey), survey.getSurveyID());
        } catch (Exception e) {
        }
        String surveySessionString = null;
        JSONObject surveySession = null;
        String lastSessionState = null;
        try {
            // Looks up the response named by "SurveySessionID" and takes its "SS" field. When
            // there is no such response, the generic catch leaves lastSessionState null and a
            // fresh survey starts.
            Response lastResponse = QApplication.database.getResponse(getIntent().getStringExtra("SurveySessionID"));
            JSONObject lastPayload = new JSONObject(new String(lastResponse.getPayload()));
            // optString yields an empty string, not null, when SS is absent. That empty string
            // then fails to parse below, which only logs, and the session stays null.
            lastSessionState = lastPayload.optString("SS");
        } catch (JSONException e) {
            Toast.makeText(this, QApplication.context.getString(R.string.unable_to_resume_survey), Toast.LENGTH_LONG).show();
        }
        catch (Exception e){}
        // Must be set before configureWebview and setupButtons, which read survey options and
        // button visibility from these preferences.
        prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
        setContentView(R.layout.survey_view_modal);

        locationUpdate = (TextView) findViewById(R.id.survey_view_location_update);
        locationUpdate.setTypeface(QApplication.HVN);



        // Resume from the saved session state and restore the files uploaded so far.
        if (lastSessionState != null) {
            try {
                surveySession = new JSONObject(lastSessionState);
                surveySessionString = surveySession.toString();
                // The response is fetched again so the upload handler can restore the files
                // attached before the survey was paused.
                Response lastResponse = QApplication.database.getResponse(getIntent().getStringExtra("SurveySessionID"));
                JSONObject lastPayload = new JSONObject(new String(lastResponse.getPayload()));
                fileUploadHandler.loadFromPartial(lastPayload);
            } catch (JSONException e) {
                QLog.printError(e);
            }
        }
        // surveySessionString is still null unless a saved session parsed, so the engine starts
        // blank in that case.
        configureWebview(surveySessionString, getContactString(), getAdditionalEDString());
        loadJFE();
        setupButtons();
    }

    /**
     * Rebuilds the engine view from scratch. It removes both bridges, detaches the old view,
     * starts a fresh upload handler and configures with a null session, so a restart keeps no
     * answers or files. It does nothing before the first configureWebview.
     */
    private void reloadWebView() {
        if (surveyView != null) {
            surveyView.removeJavascriptInterface("Android");
            surveyView.removeJavascriptInterface("NativeInterface");
            FrameLayout layout = (FrameLayout) findViewById(R.id.survey_view_layout);
            layout.removeView(surveyView);
            surveyView = null;
            fileUploadHandler = new FileUploadHandler(this);
            configureWebview(null, getContactString(), getAdditionalEDString());
            loadJFE();
        }
    }

    private void loadJFE() {
        FrameLayout surveyViewLayout = (FrameLayout) findViewById(R.id.survey_view_layout);
        // Inserted at child index 0 so it is drawn beneath the buttons and location banner in the
        // same FrameLayout.
        surveyViewLayout.addView(surveyView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // getAbsolutePath starts with a slash, so the resulting URL has four slashes after
        // "file:".
        PATH_JFE = "file:///" + QApplication.context.getFilesDir().getAbsolutePath() + "/www/se/index.html";
        surveyView.loadUrl(PATH_JFE);
    }

    private void configureWebview(final String surveySession, String contact, String additionalED) {
        // A new WebView is built on every configure or reload, so older references to surveyView
        // go stale after a restart.
        surveyView = new WebView(this) {
            boolean checkedTextEditorOnce = false;

            @Override
            protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                // Passes true whatever the real focus change was, so the view's own handling
                // always sees focus as gained.
                super.onFocusChanged(true, direction, previouslyFocusedRect);
            }

            @Override
            public boolean onCheckIsTextEditor() {
                // The flag is per view instance: the first query gets false, and every later query
                // gets true.
                if (!checkedTextEditorOnce) {
                    checkedTextEditorOnce = true;
                    return false;
                }
                return true;
            }
        };

        surveyView.setClickable(true);
        surveyView.getSettings().setJavaScriptEnabled(true);
        surveyView.getSettings().setAllowFileAccess(true);
        surveyView.getSettings().setDomStorageEnabled(true);
        // Together with clearCache, this makes each load read the engine files from disk instead
        // of from the cache.
        surveyView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        surveyView.clearCache(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs may read other file URLs but get no universal
            // cross-origin access. The setters exist only from Jelly Bean on.
            surveyView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            surveyView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // this class does javascript trigger interception
        surveyView.setWebViewClient(new JSDeviceTriggerHandler());

        // WebChromeClient allows the WebView to handle bubbled up events from within HTML (ie console.log)
        surveyView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards engine console output to the app log with its level, for example
                // "[WebViewMessage] [ERROR] ...".
                QLog.debugLog("[WebViewMessage] [" + consoleMessage.messageLevel().name() + "] " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Exposes pickFileForQuestion to page scripts as the global "Android".
        final WebAppInterface app = new WebAppInterface();
        surveyView.addJavascriptInterface(app, "Android");

        // The bridge snapshots every value at configure time, and its getters return these fixed
        // strings. A restart supplies fresh values by building a new bridge in reloadWebView.
        NativeInterface nativeInterface = new NativeInterface(QApplication.database.getDefinition(survey.getSurveyID()),
                getSurveyOptions(),
                MainActivity.APP_VERSION,
                restartButtonStartVisible(),
                surveySession,
                contact,
                additionalED);
        surveyView.addJavascriptInterface(nativeInterface, "NativeInterface");

        // make sure the survey view is the focus of the interface
        surveyView.setFocusable(true);
        surveyView.setFocusableInTouchMode(true);
        surveyView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Clears the cancel flag first so the next stored partial is not marked as uploaded, then
     * rebuilds the view.
     */
    private void restartSurvey() {
        userCanceledBoolean = false;
        reloadWebView();
    }

    /**
     * Wraps the raw contact JSON in a base64 data URL, or returns null when the intent had no
     * contact. For example, "{}" becomes "data:application/json;base64,e30=".
     */
    private String getContactString() {
        String contactEncoded = null;

        if (this.contact != null) {
            try {
                contactEncoded = String.format(
                        "data:application/json;base64,%s",
                        Base64.encodeToString(this.contact.getBytes("UTF-8"), Base64.NO_WRAP)
                );
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "initSurvey: "+ex.getMessage(), ex);
            }
        }

        return contactEncoded;
    }

    private String getAdditionalEDString() {
        SharedPreferences prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
        String additionalEDEncoded = null;

        String additionalED = "{}";
        // The username-scoped UserLinking preference decides whether the user's SSO attributes are
        // sent. Otherwise the engine receives an encoding of the literal "{}".
        if( prefs.getBoolean(QApplication.database.getUser().getUsername() + "UserLinking", C.OPTION_USER_LINKING_DEFAULT)){
            additionalED = QApplication.database.getUser().getSSOAttributes();
        }

        try {
            additionalEDEncoded = String.format(
                    "data:application/json;base64,%s",
                    Base64.encodeToString(additionalED.getBytes("UTF-8"), Base64.NO_WRAP)
            );
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "initSurvey: "+ex.getMessage(), ex);
        }

        return additionalEDEncoded;
    }

    /**
     * Sets up control buttons with appropriate visibility and event listeners
     */
    private void setupButtons() {
        closeButton = (Button) findViewById(R.id.survey_view_close);
        closeButtonVisible = closeButtonStartVisible();
        // INVISIBLE rather than GONE keeps the button's space in the layout while hidden.
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        restartButton = (Button) findViewById(R.id.survey_view_restart);
        restartButton.setVisibility(restartButtonStartVisible() ? View.VISIBLE : View.INVISIBLE);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRestart();
            }
        });

        // A double tap with three fingers shows or hides the close button; dispatchTouchEvent
        // feeds every touch to this detector.
        multiTouchListener = new SimpleDoubleTapDetector() {
            @Override
            public void onDoubleTap() {
                toggleCloseButton();
            }
        };

        // setupButtons runs only from initSurvey, so this check normally creates the kiosk handler
        // once per activity.
        if (handler == null || restartTask == null || countDownTask == null) {
            setupKioskHandler();
        }
    }

    private void setupKioskHandler() {
        // The handler is always created because the "end" event posts a delayed restart through
        // it. The two tasks exist only in kiosk mode with a positive reset timer.
        handler = new Handler();

        if (prefs.getBoolean(survey.getSurveyID() + "Kiosk", C.OPTION_KIOSK_DEFAULT) &&
            prefs.getInt(survey.getSurveyID() + "SurveyResetTimer", 0) > 0) {

            countDown = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.count_down_square, null);
            countDownCounter = 5;

            // Removes the countdown overlay if it is showing, then rebuilds the survey.
            restartTask = new Runnable() {
                public void run() {
                    if (countDown.getParent() != null) {
                        ViewGroup parent = (ViewGroup) countDown.getParent();
                        parent.removeView(countDown);
                    }

                    restartSurvey();
                }
            };

            countDownTask = new Runnable() {
                public void run() {
                    // Adds the overlay with a fade-in only on the first tick. Trace from 5: the
                    // ticks show 5, 4, 3, 2 and 1, one second apart. The sixth run sees 0, posts
                    // nothing and leaves the counter at -1.
                    if (countDown.getParent() == null && countDownCounter > 0) {
                        addContentView(countDown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        Animation fadeIn = AnimationUtils.loadAnimation(SurveyViewModal.this, R.anim.fade_in_animation);
                        countDown.startAnimation(fadeIn);
                    }

                    if (countDownCounter > 0) {
                        TextView countDownText = (TextView) findViewById(R.id.count_down_textview);
                        countDownText.setText(String.valueOf(countDownCounter));
                        handler.postDelayed(countDownTask, 1000);
                    }

                    countDownCounter--;
                }
            };
        }
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            try {
                // A camera capture returns no data URI, so the photo is read from imageUri
                // instead. Any picked file takes the else branch.
                if (intent == null || intent.getData() == null) {
                    try {
                        Bitmap thumbnail = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), imageUri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The photo is re-encoded as JPEG at quality 80, and those bytes are what
                        // gets stored, not the original file.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
                        byte[] qisByteArray = getBytes(inputStream);
                        File qisFile = new File(imageUri.getPath());
                        qisFile.delete();

                        Random rand = new Random();
                        // nextInt(1000000000) gives 0 to 999999999, and adding 1000000000 keeps
                        // the result within int range with exactly ten digits. An example name is
                        // "QOA1234567890.jpg".
                        int randomInt = rand.nextInt(1000000000) + 1000000000;
                        String fileName = "QOA" + randomInt + ".jpg";
                        fileUploadHandler.put(currentUPQID, qisByteArray);
                        String secureFileName = fileUploadHandler.get(currentUPQID);

                        setFileMetadata(secureFileName, fileName, qisByteArray.length, "image/jpeg");
                        // 120 by 120 is the thumbnail size used for every file type here.
                        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(thumbnail, 120, 120);
                        setThumbnail(thumbnailBitmap, currentUPQID);
                    } catch (Exception e) {
                        Toast.makeText(this, QApplication.context.getString(R.string.no_file_added), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "No file added", e);
                    }
                } else {
                    String mime = "";
                    long fileSizeBytes;
                    String fileName = "";
                    InputStream is = getContentResolver().openInputStream(intent.getData());
                    ContentResolver cr = getContentResolver();
                    mime = cr.getType(intent.getData());
                    String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                    Bitmap bitmapThumbnail = null;
                    // Asks the provider for display name and size. When it returns no cursor or no
                    // rows, the URI is treated as a plain file path and the name is taken from
                    // after the last slash.
                    Cursor cur = cr.query(intent.getData(), projection, null, null, null);
                    int fileSize;
                    if (cur == null || cur.getCount() == 0) {
                        String fileUri = intent.getData().toString();
                        Uri uri = Uri.parse(fileUri);
                        File userSelectFile = new File(uri.getPath());
                        mime = getMimeType(fileUri);
                        fileName = fileUri.substring(fileUri.lastIndexOf("/") + 1);
                        fileSizeBytes = userSelectFile.length();
                        fileSize = (int) fileSizeBytes;
                    } else {
                        int nameIndex = cur.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                        cur.moveToFirst();
                        fileName = cur.getString(nameIndex);
                        fileSizeBytes = cur.getLong(cur.getColumnIndex(OpenableColumns.SIZE));
                        fileSize = (int) fileSizeBytes;
                    }

                    if (cur != null) {
                        cur.close();
                    }

                    // The stream is copied into upload storage first. Image thumbnails are then
                    // decoded from the stored copy, read by its secure name from the app's private
                    // files.
                    fileUploadHandler.put(currentUPQID, is);

                    String secureFileName = fileUploadHandler.get(currentUPQID);

                    // Only the MIME major type matters: "image/png" takes the first branch and
                    // "video/mp4" the second. Any other type leaves the thumbnail null, and
                    // setThumbnail then sends an empty string.
                    if(mime != null && mime.split("/")[0].equalsIgnoreCase("image")) {
                        byte[] fileByteArray = getBytes(openFileInput(secureFileName));
                        Bitmap fileBitmap = BitmapFactory.decodeByteArray(fileByteArray, 0, fileByteArray.length);
                        bitmapThumbnail = ThumbnailUtils.extractThumbnail(fileBitmap,
                                120, 120);
                    } else if(mime != null && mime.split("/")[0].equalsIgnoreCase("video")) {
                        bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(getFilesDir() +
                                File.separator + secureFileName, MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    setFileMetadata(secureFileName, fileName, fileSize, mime);
                    setThumbnail(bitmapThumbnail, currentUPQID);
                }
            }
            catch (Exception e) {
                Toast.makeText(this, QApplication.context.getString(R.string.no_file_added), Toast.LENGTH_LONG).show();
                Log.e(TAG, "No file added", e);
            }
        }
    }

    private void setAudioRecordingMetadata (String qid, String fileName, String originalFileName, int dataSize) {
        String contentType = "audio/aac";
        // The content type is always "audio/aac", and every argument goes through jsString, so the
        // size reaches the engine as a quoted string.
        String script = String.format( "try{ window.Pririmex.setAudioRecordingMetadata(%s, %s, %s, %s, %s); }catch(e) { console.log(e);}",
                jsString(qid), jsString(fileName), jsString(originalFileName), jsString(dataSize), jsString(contentType));
        runJavaScript(surveyView, script);
    }

    private void setFileMetadata(String fileName, String originalFileName, int dataSize, String contentType) {
        // The question ID comes from the currentUPQID field, so this must run while that field
        // still names the question the picker was opened for.
        String script = String.format("try{ window.Pririmex.setFileMetaForQuestion(%s, %s, %s, %s, %s); }catch(e) { console.log(e);}",
                jsString(currentUPQID), jsString(fileName), jsString(originalFileName), jsString(dataSize), jsString(contentType));
        runJavaScript(surveyView, script);
    }

    private static String jsString(Object value) {
        // JSONObject.quote produces an escaped, double-quoted literal that is safe inside the
        // script. 2048 becomes "2048" in quotes, and a null value becomes the quoted text "null".
        return JSONObject.quote(String.valueOf(value));
    }

    private void setFileThumbnailForQuestion(String questionID, String base64) {
        // Each engine call is wrapped in try/catch so a missing engine function is logged to the
        // console instead of failing silently in native code.
        String script = String.format("try{window.Pririmex.setFileThumbnailForQuestion(%s, %s); }catch(e) { console.log(e);}",
                jsString(questionID), jsString(base64));
        runJavaScript(surveyView, script);
    }

    private void setThumbnail(Bitmap thumbnailImage, String currentUPQID) {
        if (thumbnailImage != null) {
            ByteArrayOutputStream streamThumbnail = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. The result is prefixed
            // to form a data URL the page can display directly.
            thumbnailImage.compress(Bitmap.CompressFormat.PNG, 100, streamThumbnail);
            String base64 = Base64.encodeToString(streamThumbnail.toByteArray(), Base64.NO_WRAP);
            base64 = "data:image/png;base64," + base64;
            setFileThumbnailForQuestion(currentUPQID, base64);
        } else {
            // An empty string tells the engine there is no thumbnail for the question, for example
            // for a PDF.
            setFileThumbnailForQuestion(currentUPQID, "");
        }
    }

    /**
     * Reads the stream to end of input in 1024-byte chunks and returns all of it in memory. The
     * caller still owns and must close the stream.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    private TextView locationUpdate;

    private void storeGeoLocationSetup() {
        // Location is collected only when the survey's geolocation preference is on and kiosk mode
        // is off.
        if (prefs.getBoolean(survey.getSurveyID() + "CollectGeoLocation", C.OPTION_GEOLOCATION_DEFAULT) &&
            !prefs.getBoolean(survey.getSurveyID() + "Kiosk", C.OPTION_KIOSK_DEFAULT)) {
            try {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {}
                // A minimum interval of 0 ms and a minimum distance of 1 m deliver fixes as often
                // as the provider produces them. Without permission, requestLocationUpdates throws
                // SecurityException, which ends in the toast below.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 1, this);
                // GPS is requested only on devices that have the provider. A disabled GPS prompts
                // the user either to open location settings or to give up on location.
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 1, this);
                    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnabled) {
                        AlertDialog.Builder gpsBuilder = new AlertDialog.Builder(this);
                        gpsBuilder.setTitle(R.string.enable_gps)
                                .setMessage(QApplication.context.getString(R.string.enable_gps_message))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining unregisters the listener and nulls the
                                        // manager. Later fixes are then refused and later events
                                        // skip removeUpdates.
                                        if (locationManager != null) {
                                            locationManager.removeUpdates(SurveyViewModal.this);
                                            locationManager = null;
                                            locationUpdate.setText(R.string.location_unavailable);
                                        }
                                        Animation slideOut = AnimationUtils.loadAnimation(SurveyViewModal.this, R.anim.slide_out_from_top_animation);
                                        slideOut.setFillAfter(true);
                                        slideOut.setFillEnabled(true);
                                        locationUpdate.startAnimation(slideOut);
                                    }
                                })
                                .show();
                    }
                }
                locationUpdate.setText(R.string.obtain_location);
                if (!prefs.getBoolean(survey.getSurveyID() + "Kiosk", C.OPTION_KIOSK_DEFAULT)) {
                    locationUpdate.setVisibility(View.VISIBLE);
                }else {
                    locationUpdate.setVisibility(View.GONE);
                }
                Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top_animation);
                locationUpdate.startAnimation(slideIn);
            } catch (Exception e) {
                Toast.makeText(this, QApplication.context.getString(R.string.cannot_collect_location), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both kiosk tasks while the activity is hidden; the next touch after return posts
        // them again through resetTimer.
        if (handler != null) {
            handler.removeCallbacks(restartTask);
            handler.removeCallbacks(countDownTask);
        }
    }

    private void resetTimer() {
        countDownCounter = 5;

        handler.removeCallbacks(restartTask);
        handler.removeCallbacks(countDownTask);

        // The reset timer preference is counted in units of 15 seconds. With a value of 2, restart
        // fires at 30000 ms and the countdown starts at 25000 ms, so its five one-second ticks end
        // as the restart runs. Callers only run this when the value is above 0.
        handler.postDelayed(restartTask, prefs.getInt(survey.getSurveyID() + "SurveyResetTimer", 2) * 15000);
        handler.postDelayed(countDownTask, prefs.getInt(survey.getSurveyID() + "SurveyResetTimer", 2) * 15000 - 5000);

        // Any touch also takes down a countdown overlay that is already showing.
        if (countDown.getParent() != null) {
            ViewGroup parent = (ViewGroup) countDown.getParent();
            parent.removeView(countDown);
        }
    }

    private void onClickClose() {

        QLog.auditLog("User clicked close button");
        // With a survey passcode set, leaving always goes through the passcode dialog first.
        // Otherwise an unfinished survey asks about saving, and a finished one closes at once.
        if (prefs.getBoolean(survey.getSurveyID() + "SurveyPasscodeSwitch",C.OPTION_SURVEY_PASSCODE_SWITCH_DEFAULT)){
            DialogFragment passcodeDialog = new PasscodeDialog();
            passcodeDialog.show(getSupportFragmentManager(), "PasscodeDialog");
        }else {
            if (!isEnded) {
                DialogFragment closeDialog = new CloseDialog();
                closeDialog.show(getSupportFragmentManager(), "CloseDialog");
            } else {
                finish();
            }
        }
    }

    public static class SurveyViewDialogFragment extends DialogFragment {
        /**
         * Fallback dialog returned when building the real dialog throws, so onCreateDialog never
         * returns null.
         */
        protected Dialog displayErrorModal() {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.alert_error);
            b.setPositiveButton(R.string.dismiss, null);
            return b.create();
        }
    }

    public static class PasscodeDialog extends SurveyViewDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                AlertDialog.Builder passcodeBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // The positive button gets no listener here. onResume attaches one directly to the
                // button, which keeps the dialog open after a wrong passcode instead of
                // auto-dismissing it.
                passcodeBuilder.setView(inflater.inflate(R.layout.enter_passcode, null))
                        .setTitle(R.string.passcode_required)
                        .setMessage(R.string.passcode_required_msg)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.cancel, null);
                return passcodeBuilder.create();
            } catch (Exception e) {
                QLog.debugLog("Error while displaying PasscodeDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
                return displayErrorModal();
            }
        }
        @Override
        public void onResume() {
            try {
                final SurveyViewModal activity = (SurveyViewModal) getActivity();
                // The dialog exists only after super.onResume has shown it, so getDialog and
                // getButton must come after this call.
                super.onResume();
                final AlertDialog dialog = (AlertDialog) getDialog();
                Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView viewText = (TextView) dialog.findViewById(R.id.enterPasscode);
                        String enteredPasscode = viewText.getText().toString().isEmpty() ? "" : viewText.getText().toString();
                        QLog.auditLog("User exiting surveyID with passcode " + activity.getSurvey().getSurveyID());
                        // The stored passcode defaults to an empty string, so an empty entry
                        // passes when no passcode has been saved for this survey.
                        if (enteredPasscode.equals(activity.getPrefs().getString(activity.getSurvey().getSurveyID() + "SurveyPasscode",""))){
                            dialog.dismiss();
                            if (!activity.getIsEnded()) {
                                DialogFragment closeDialog = new CloseDialog();
                                closeDialog.show(activity.getSupportFragmentManager(), "CloseDialog");
                            } else {
                                activity.finish();
                            }
                        }else{
                            TextView viewMsg = (TextView) dialog.findViewById(R.id.enterPasscodeMsg);
                            viewMsg.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (Exception e) {
                QLog.debugLog("Error while displaying PasscodeDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
            }
        }
    }

    public static class CloseDialog extends SurveyViewDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                final SurveyViewModal activity = (SurveyViewModal) getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.save_partial)
                        .setMessage(R.string.save_partial_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Choosing yes opens a second dialog to name the partial. Only its
                                // save button starts the save, and cancelling either dialog
                                // changes nothing.
                                final View savePartialLayout = activity.getLayoutInflater().inflate(R.layout.save_partial, null);
                                AlertDialog.Builder savePartialBuilder = new AlertDialog.Builder(activity);
                                savePartialBuilder.setView(savePartialLayout)
                                        .setTitle(R.string.save_partial)
                                        .setMessage(R.string.enter_name_for_partial)
                                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogLocal, int idLocal) {
                                                TextView namePartial = (TextView) savePartialLayout.findViewById(R.id.savePartialName);
                                                // A blank name falls back to a localized default
                                                // label, so partialName is never empty after saving.
                                                // That keeps the stored response resumable.
                                                String inputName = namePartial.getText().toString().isEmpty() ? QApplication.context.getString(R.string.resumeable_response) : namePartial.getText().toString();
                                                activity.setPartialName(inputName);
                                                QLog.auditLog("User saving partial for surveyID " + activity.getSurvey().getSurveyID() + " name: " + inputName);
                                                // Asks the engine to send its state as a "partial"
                                                // event. The view is dimmed and disabled until
                                                // handleJSRequest stores it and finishes the
                                                // activity.
                                                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.sendPartialResponse();}catch(e){console.log(e);}");
                                                activity.getSurveyView().setAlpha(.3f);
                                                activity.getSurveyView().setEnabled(false);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null);
                                AlertDialog savePartialDialog = savePartialBuilder.create();
                                savePartialDialog.show();
                            }
                        })
                        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                QLog.auditLog("User declined saving partial for surveyID " + activity.getSurvey().getSurveyID());
                                // Declining leaves partialName empty, so the partial handler
                                // stores the response as not partial and already uploaded, then
                                // finishes.
                                activity.setUserCanceledBoolean(true);
                                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.sendPartialResponse();}catch(e){console.log(e);}");
                                activity.getSurveyView().setAlpha(.3f);
                                activity.getSurveyView().setEnabled(false);
                            }

                        })
                        .setNegativeButton(R.string.cancel, null);
                return builder.create();
            } catch (Exception e) {
                QLog.debugLog("Error while displaying CloseDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
                return displayErrorModal();
            }
        }
    }

    public static class RestartDialog extends SurveyViewDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                final SurveyViewModal activity = (SurveyViewModal) getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.survey_view_restart_dialog_title)
                        .setMessage(R.string.survey_view_close_dialog_msg)
                        .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QLog.auditLog("User restarting survey. Confirmed that the progress will be lost. Saving partial for surveyID " + activity.getSurvey().getSurveyID());
                                // Both flags are set before the engine is asked for its state. The
                                // resulting "partial" event stores it, re-enables the view and
                                // restarts instead of finishing.
                                activity.setUserCanceledBoolean(true);
                                activity.setRestarting(true);
                                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.sendPartialResponse();}catch(e){console.log(e);}");
                                activity.getSurveyView().setAlpha(.3f);
                                activity.getSurveyView().setEnabled(false);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                return builder.create();
            } catch (Exception e) {
                QLog.debugLog("Error while displaying RestartDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
                return displayErrorModal();
            }
        }
    }

    public static class JFEDialog extends SurveyViewDialogFragment {
        /**
         * The texts travel in the arguments bundle rather than in fields, so a recreated fragment
         * can still read them in onCreateDialog.
         */
        static JFEDialog newInstance(String title, String message, String okText, String cancelText) {
            JFEDialog f = new JFEDialog();

            // Pass the dialog texts as arguments.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("okText", okText);
            args.putString("cancelText", cancelText);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                final SurveyViewModal activity = (SurveyViewModal) getActivity();
                String title = getArguments().getString("title");
                String message = getArguments().getString("message");
                String okText = getArguments().getString("okText");
                String cancelText = getArguments().getString("cancelText");

                AlertDialog.Builder jfeBuilder = new AlertDialog.Builder(activity);
                jfeBuilder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every way out resolves the engine's pending dialog exactly once:
                                // OK with true, cancel button with false, and back or outside
                                // touch with false through onCancel.
                                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.Dialog.resolve([true]);}catch(e){console.log(e);}");
                            }
                        })
                        .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.Dialog.resolve([false]);}catch(e){console.log(e);}");
                            }
                        });
                return jfeBuilder.create();
            } catch (Exception e) {
                QLog.debugLog("Error while displaying JFEDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
                return displayErrorModal();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            try {
                final SurveyViewModal activity = (SurveyViewModal) getActivity();
                activity.runJavaScript(activity.getSurveyView(), "try{window.Pririmex.Dialog.resolve([false]);}catch(e){console.log(e);}");
            } catch (Exception e) {
                QLog.debugLog("Error while displaying JFEDialog:\n" + e.getClass() + " " + e.getMessage());
                QLog.printError(e);
            }
        }
    }

    private void onClickRestart() {
        QLog.auditLog("User clicked restart button");
        // An unfinished survey asks for confirmation because restarting discards the answers; a
        // finished one restarts at once.
        if (!isEnded) {
            DialogFragment restartDialog = new RestartDialog();
            restartDialog.show(getSupportFragmentManager(), "RestartDialog");
        } else {
            restartSurvey();
        }
    }

    /**
     * Handles an event triggered by the survey engine running in the web view.
     *
     * @param event The triggered JS Event.
     */
    private void handleJSRequest(String event, String message) {
        // A new ID is made on every call, but only "response" and "partial" use it, as both the
        // local response ID and the payload's MobileGUID.
        UUID responseUUID = UUID.randomUUID();
        if (event.equalsIgnoreCase("ready")) {
            // Location starts only once the engine is ready, and isStarted also lets
            // shouldStoreNewLocation accept fixes.
            storeGeoLocationSetup();
            isStarted = true;
            isEnded = false;
        } else if(event.equalsIgnoreCase("end")) {
            isEnded = true;
            // In kiosk mode a finished survey restarts by itself after 3000 ms on the kiosk
            // handler.
            if(prefs.getBoolean(survey.getSurveyID() + "Kiosk", C.OPTION_KIOSK_DEFAULT)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartSurvey();
                    }
                },3000);
            }
        } else if (event.equalsIgnoreCase("response")) {
            if (locationManager != null) {
                // Location collection stops once a response is submitted.
                locationManager.removeUpdates(this);
                locationUpdate.setText(R.string.location_not_recorded);
            }
            try {
                QLog.auditLog("Response sent from JFE. Survey ID: " + survey.getSurveyID() + "; localResponseID: " + responseUUID.toString());
                String data = null;
                // The prefix is 29 characters long, so what follows it is base64-decoded as UTF-8
                // JSON; any other message is URL-decoded instead. A message shorter than 29
                // characters throws here, lands in the catch below and stores nothing.
                if (message.substring(0, 29).equalsIgnoreCase("data:application/json;base64,")) {
                    data = new String(Base64.decode(message.substring(29), Base64.DEFAULT), "UTF-8");
                }else {
                    data = URLDecoder.decode(message, "UTF8");
                }
                Response newResponse = new Response();
                JSONObject payload = new JSONObject(data);
                JSONObject payloadSM = payload.getJSONObject("SM");
                if (payloadSM.getString("EndDate") != null) {
                    newResponse.setPartial(false);
                    // The start and end dates are converted from the engine's SM strings by
                    // Utils.convertToCal.
                    newResponse.setStartDate(Utils.convertToCal(payloadSM.getString("StartDate")));
                    newResponse.setEndDate(Utils.convertToCal(payloadSM.getString("EndDate")));
                }else {
                    newResponse.setPartial(true);
                }
                newResponse.setPreview(false);
                newResponse.setLocalResponseID(responseUUID.toString());
                // SM and ED must both exist in the payload, or getJSONObject throws and the
                // response is not stored.
                payload.getJSONObject("SM").put("MobileGUID", responseUUID);
                payload.getJSONObject("SM").put("DeviceIdentifier", prefs.getString("deviceID", ""));
                payload.getJSONObject("ED").put("DeviceIdentifier", prefs.getString("deviceID", ""));
                // Attached file names go under "UP" and any inline base64 files under "UPBase64",
                // each only when the handler holds some.
                if(!fileUploadHandler.isEmpty()) {
                    payload.put("UP", fileUploadHandler.getUploadedFileNames());
                }
                if(!fileUploadHandler.isEmptyBase64()) {
                    payload.put("UPBase64", fileUploadHandler.getUploadedFilesBase64());
                }
                newResponse.setPayload(payload.toString().getBytes());
                newResponse.setSurveyID(survey.getSurveyID());
                // When the activity resumed an earlier response, the new record is stored before
                // the old one is removed. If storing throws, the earlier record is kept.
                if(getIntent().getStringExtra("ResponseID")!=null) {
                    QApplication.database.storeResponse(newResponse);
                    QApplication.database.removeResponse(getIntent().getStringExtra("ResponseID"));
                }else {
                    QApplication.database.storeResponse(newResponse);
                }
                // Refreshes the survey's stored counts after each save.
                Utils.updateCounts(survey, false);
            } catch (Exception e) {
                QLog.printError(e);
            }
        } else if (event.equalsIgnoreCase("partial")) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationUpdate.setText(R.string.location_not_recorded);
            }
            try {
                QLog.auditLog("Partial sent from JFE. Survey ID: " + survey.getSurveyID() + "; localResponseID: " + responseUUID.toString());
                String data = null;
                if (message.substring(0, 29).equalsIgnoreCase("data:application/json;base64,")) {
                    data = new String(Base64.decode(message.substring(29), Base64.DEFAULT), "UTF-8");
                } else {
                    data = URLDecoder.decode(message, "UTF8");
                }
                Response newResponse = new Response();
                JSONObject payload = new JSONObject(data);
                JSONObject payloadSM = payload.getJSONObject("SM");
                // optString does not throw, so a partial without a StartDate is still stored, with
                // whatever convertToCal makes of an empty string.
                newResponse.setStartDate(Utils.convertToCal(payloadSM.optString("StartDate")));

                // Set an expiration date on the partial when response expiration is enabled
                // and the payload carries an expire time.
                SharedPreferences prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
                final boolean responseDaysVisible = prefs.getBoolean(QApplication.database.getUser().getUsername() + "ResponseExpiration", C.OPTION_RESPONSE_EXPIRATION_DEFAULT);
                // optLong returns 0 when ExpireTime is absent, so an expiry date is set only when
                // the payload has one and the user's ResponseExpiration preference is on.
                if (payload.optLong("ExpireTime") != 0) {
                    if(responseDaysVisible){
                        newResponse.setExpireDate(Utils.unixToCalendar(payload.optLong("ExpireTime")));
                    }
                }
                newResponse.setPreview(false);
                newResponse.setLocalResponseID(responseUUID.toString());
                payload.getJSONObject("SM").put("MobileGUID", responseUUID);
                payload.getJSONObject("SM").put("DeviceIdentifier", prefs.getString("deviceID", ""));
                payload.getJSONObject("ED").put("DeviceIdentifier", prefs.getString("deviceID", ""));
                if (!fileUploadHandler.isEmpty()) {
                    payload.put("UP", fileUploadHandler.getUploadedFileNames());
                }
                if (!fileUploadHandler.isEmptyBase64()) {
                    payload.put("UPBase64", fileUploadHandler.getUploadedFilesBase64());
                }
                newResponse.setPayload(payload.toString().getBytes());
                newResponse.setSurveyID(survey.getSurveyID());
                // The pause date reuses the start date from SM.
                if (userCanceledBoolean) {
                    newResponse.setUploaded(true);
                    newResponse.setPauseDate(Utils.convertToCal(payloadSM.optString("StartDate")));
                }
                // a partial the user gave a name to is kept as a resumable partial
                if (!partialName.isEmpty()) {
                    newResponse.setResponseName(partialName);
                    newResponse.setPartial(true);
                }else{
                    newResponse.setPartial(false);}
                if (getIntent().getStringExtra("ResponseID") != null) {
                    QApplication.database.storeResponse(newResponse);
                    QApplication.database.removeResponse(getIntent().getStringExtra("ResponseID"));
                }else {
                    QApplication.database.storeResponse(newResponse);
                }
                Utils.updateCounts(survey, false);
            } catch (Exception e) {
                QLog.printError(e);
            }
            // Restart requests from RestartDialog keep the activity and rebuild the view. Saves
            // and declines from CloseDialog finish it.
            if (restarting) {
                surveyView.setAlpha(1f);
                surveyView.setEnabled(true);
                restartSurvey();
                restarting = false;
            }else{finish();}
        } else if (event.equalsIgnoreCase("restart")) {
            // Undims and re-enables the view in case an earlier dialog left it disabled, then
            // rebuilds without storing anything.
            surveyView.setAlpha(1f);
            surveyView.setEnabled(true);
            restartSurvey();
            restarting = false;
        } else if (event.contains("fileData")) { // upload a file
            if (!message.equals("undefined")) {
                // The question ID follows the first hyphen and is upper-cased; for example,
                // "fileData-qid12" gives "QID12". The message is a data URL, and only the text
                // after its first comma is stored.
                String qid = event.split("-")[1].toUpperCase(Locale.getDefault());
                // The engine is told to drop its in-memory copy only when the handler accepted the
                // data.
                if (fileUploadHandler.put(qid, message.split(",")[1])) {
                    String jfecall = String.format(
                            "window.Pririmex.removeFileDataFromQuestionRuntime(%s);", jsString(qid)
                    );
                    runJavaScript(surveyView, jfecall);
                }
            }
        } else if (event.equalsIgnoreCase("selectFile")) {
            pickFileForQuestion(message);
        } else if (event.equalsIgnoreCase("requestThumbnail")) {
            try {
                JSONObject fileMetaData = new JSONObject(message);
                String questionID = fileMetaData.optString("ID");
                String fileType = fileMetaData.optString("FileType");
                // optString never returns null, so the check that matters is whether the handler
                // holds a file for this question.
                if (questionID != null && fileType != null && fileUploadHandler.get(questionID) != null) {
                    Bitmap thumbnail = null;
                    if (fileType.split("/")[0].equalsIgnoreCase("image")) {
                        // Images are decoded from the stored bytes and videos from the stored file
                        // path. Other types get a null thumbnail, which setThumbnail sends as an
                        // empty string.
                        byte[] fileBytes = fileUploadHandler.getFileDataForQIDAsByteArray(questionID);
                        Bitmap fileBitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
                        thumbnail = ThumbnailUtils.extractThumbnail(fileBitmap,
                                120, 120);
                    } else if (fileType.split("/")[0].equalsIgnoreCase("video")) {
                        thumbnail = ThumbnailUtils.createVideoThumbnail(getFilesDir() +
                                File.separator + fileUploadHandler.get(questionID), MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    setThumbnail(thumbnail, questionID);
                }
            } catch (JSONException e) {
                Log.d("RequestThumbnail", "Parsing out the metadata", e);
            }
        } else if (event.equalsIgnoreCase("log")) {
            Log.i("debugger", "key (" + event + ") value (" + message + ")");
        } else if (event.equalsIgnoreCase("alert")) {
            Log.i("debugger", message);
            try {
                // Expects URL-encoded JSON with title, message and a buttons object holding okText
                // and cancelText. Any missing key skips the dialog, and the engine's promise stays
                // unresolved.
                String data = URLDecoder.decode(message, "UTF8");
                JSONObject jsonData = new JSONObject(data);
                DialogFragment jfeDialog = JFEDialog.newInstance(
                    jsonData.getString("title"),
                    jsonData.getString("message"),
                    jsonData.getJSONObject("buttons").getString("okText"),
                    jsonData.getJSONObject("buttons").getString("cancelText")
                );
                jfeDialog.show(getSupportFragmentManager(), "JFEDialog");
            } catch (JSONException e) {
                QLog.debugLog("failed to parse JSON for `alert` message");
                QLog.printError(e);
            } catch (Exception e) {
                // ignore
            }
        } else if(event.equalsIgnoreCase("error")) {
            AlertDialog.Builder qsfErrorBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must press OK; the OK handler only dismisses the dialog.
            qsfErrorBuilder.setMessage(R.string.error_send_qsf)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog qsfAlert = qsfErrorBuilder.create();
            qsfAlert.show();
            Log.i("debugger", "key (" + event + ") value (" + message + ")");
            QLog.debugLog("JFE QSF error: " + event + " - " + message);
        } else if (event.equalsIgnoreCase("beginAudioRecording") || event.equalsIgnoreCase("endAudioRecording")){
            try {
                JSONObject recordWithMetaData = new JSONObject(message);
                String questionID = recordWithMetaData.optString("qid");
                String fileName = recordWithMetaData.optString("file");
                // Both a question ID and a file name are required. A message missing either is
                // ignored, and so is one that fails to parse.
                if(!questionID.equals("") && !fileName.equals("")){
                    if (event.equalsIgnoreCase("beginAudioRecording")) {
                        beginAudioRecording(questionID, fileName);
                    } else {
                        endAudioRecording(questionID, fileName);
                    }
                }
            }catch (Exception e) {
                QLog.debugLog(e.getStackTrace().toString());
            }
        }
    }
    /**
     * Set when recording begins and kept after it ends, so endAudioRecording creates one only when
     * none exists yet.
     */
    private AudioRecordingName audioRecordingName;

    private void sendAudioMessage(int command, String fileName) {
        // Starting requires a name, while the end command is sent with a null name.
        if (command == AudioRecorderService.START_RECORDING && fileName == null) {
            throw new RuntimeException( QApplication.context.getString(R.string.filename_is_required));
        }
        // Each command is a separate startService call carrying the command and file name as
        // extras.
        Intent intent = new Intent(this, AudioRecorderService.class);
        intent.putExtra(AudioRecorderService.COMMAND, command);
        intent.putExtra(AudioRecorderService.FILE_NAME, fileName);
        startService(intent);
    }

    private void beginAudioRecording(String questionId, String fileName) {
        // if we're already recording, end the current recording
        if (AudioRecorderService.State.instance.getCurrentState() == AudioRecorderService.State.RECORDING) {
            endAudioRecording(questionId, fileName);
        }
        // The name is built from the survey ID, the engine's file name and the question ID, and
        // the service records under it.
        audioRecordingName = new AudioRecordingName(survey.getSurveyID(), fileName, questionId, QApplication.context);
        sendAudioMessage(AudioRecorderService.START_RECORDING, audioRecordingName.getName());
    }

    private void endAudioRecording(String questionId, String fileName) {
        // An end request is ignored unless the service reports that it is recording. The finished
        // file comes back through mMessageReceiver.
        if (AudioRecorderService.State.instance.getCurrentState() == AudioRecorderService.State.RECORDING) {
            if (audioRecordingName == null) {
                audioRecordingName = new AudioRecordingName(survey.getSurveyID(), fileName, questionId, QApplication.context);
            }
            sendAudioMessage(AudioRecorderService.END_RECORDING, null);
        }
    }

    private String getSurveyOptions() {
        // For example, the result is
        // {"CollectGeolocation":true,"IgnoreValidation":false,"SurveyPreview":false}. If building
        // it fails, "{}" is sent instead.
        JSONObject options = new JSONObject();
        try {
            options.put("CollectGeolocation", prefs.getBoolean(survey.getSurveyID() + "CollectGeoLocation", C.OPTION_GEOLOCATION_DEFAULT));
            options.put("IgnoreValidation", false);
            options.put("SurveyPreview", false);
            return options.toString();
        } catch (JSONException e) {
            QLog.printError(e);
        }
        return "{}";
    }

    private boolean closeButtonStartVisible() {
        SharedPreferences prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
        return prefs.getBoolean(survey.getSurveyID() + "ShowCloseButton", C.OPTION_CLOSE_DEFAULT);
    }

    private boolean restartButtonStartVisible() {
        SharedPreferences prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
        return prefs.getBoolean(survey.getSurveyID() + "ShowRestartButton", C.OPTION_RESTART_DEFAULT);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it goes through the same passcode and save-partial flow as
        // the close button.
        onClickClose();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no fix reaches a destroyed view.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Detaching and destroying the WebView can throw if the layout is missing; such failures
        // are ignored so teardown still finishes.
        try {
            FrameLayout surveyViewLayout = (FrameLayout) findViewById(R.id.survey_view_layout);
            surveyViewLayout.removeAllViews();
            if(surveyView != null) {
                surveyView.removeAllViews();
                surveyView.destroy();
            }
        }catch (Exception e) {
        }
        broadcastSurveyViewDestroyed();
        // unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // super.onDestroy runs last, after the broadcast and the receiver removal that still use
        // this activity.
        super.onDestroy();
    }

    private void toggleCloseButton() {
        closeButtonVisible = !closeButtonVisible;
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.INVISIBLE);
    }

    SimpleDoubleTapDetector multiTouchListener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result of the normal dispatch is ignored, so every view still gets every event. The
        // return value instead reports whether this event completed a three-finger double tap.
        super.dispatchTouchEvent(ev);

        // In kiosk mode with a positive timer, every touch event restarts the inactivity
        // countdown.
        if (prefs.getBoolean(survey.getSurveyID() + "Kiosk", C.OPTION_KIOSK_DEFAULT) &&
            prefs.getInt(survey.getSurveyID() + "SurveyResetTimer", 0) > 0) {
            resetTimer();
        }

        return multiTouchListener.onTouchEvent(ev);
    }

    /**
     * Detects two taps made with three fingers each. Tap one: ACTION_DOWN records the start time,
     * the first finger lifting with three down counts tap 1, and ACTION_UP marks separate touches.
     * Tap two: the same steps count tap 2, and its ACTION_UP fires onDoubleTap if it falls within
     * TIMEOUT of the first down.
     */
    private abstract class SimpleDoubleTapDetector {
        // number of fingers to trigger a doubletap
        public final static int numPointers = 3;

        /**
         * The system double-tap timeout plus 100 ms, measured from the first finger down to the
         * final finger up.
         */
        private final int TIMEOUT = (ViewConfiguration.getDoubleTapTimeout() + 100);

        private long mFirstDownTime = 0;

        private boolean mSeparateTouches = false;

        private byte mTapCount = 0;

        // Indicates if the PointerUp from the previous event was a valid doubletap. If
        // it was, then another ActionUp could arrive and we need to guard against it.
        private boolean immediatelyPreviousPointerUpWasValid = false;

        private void reset(long time) {
            mFirstDownTime = time;
            mSeparateTouches = false;
            mTapCount = 0;
        }

        public abstract void onDoubleTap();

        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    immediatelyPreviousPointerUpWasValid = false;

                    // A new sequence starts when none is running or when the last one began longer
                    // than TIMEOUT ago.
                    if (mFirstDownTime == 0 || event.getEventTime() - mFirstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The count still includes the finger that is lifting, so 3 means a
                    // three-finger touch losing its first finger.
                    if (event.getPointerCount() == numPointers) {
                        ++mTapCount;
                        immediatelyPreviousPointerUpWasValid = true;
                    } else {
                        // Another pointer count is accepted only right after a counted lift, for
                        // the remaining fingers of the same tap. Otherwise the sequence is
                        // cancelled so the next down starts over.
                        if (!immediatelyPreviousPointerUpWasValid) {
                            mFirstDownTime = 0;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    immediatelyPreviousPointerUpWasValid = false;

                    if (!mSeparateTouches) {
                        mSeparateTouches = true;
                    } else {
                        if (mTapCount == 2 && (event.getEventTime() - mFirstDownTime) < TIMEOUT) {
                            onDoubleTap();
                            // Zeroing the start time makes a third tap begin a new sequence
                            // instead of firing again.
                            mFirstDownTime = 0; // don't detect triple tap
                            return true;
                        }
                    }

                    break;
            }

            return false;
        }
    }

    /**
     * Intercepts the survey engine's events, which arrive as resource loads of the
     * form key + JS_KEY + value, and opens any other link outside the app.
     */
    private class JSDeviceTriggerHandler extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains(JS_KEY)) {
                String[] parts = url.split(JS_KEY);
                // The key is everything before the marker and the value whatever follows its first
                // occurrence. split drops a trailing empty string, so a URL ending in the marker
                // yields an empty value.
                String key = parts[0];
                String value = (parts.length > 1) ? parts[1] : "";

                handleJSRequest(key, value);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-event links open in another app, and true keeps the WebView from navigating away
            // from the survey. Event URLs return false and stay in the WebView.
            if(!url.contains(JS_KEY)){
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } catch(Exception e) {
                    // When no app can take the link, or a file URI cannot be shared on Nougat and
                    // later, false lets the WebView load it itself. Any other exception is
                    // rethrown.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        if (e instanceof FileUriExposedException) {
                            QLog.debugLog("Caught a `android.os.FileUriExposedException`. Swallowing it.");
                            return false;
                        }
                    }
                    if (e instanceof ActivityNotFoundException) {
                        QLog.debugLog("Caught a `ActivityNotFoundException`. Swallowing it.");
                        return false;
                    }

                    throw e;
                }
            }else{
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            QLog.debugLog("onReceivedError: error code:" + errorCode + " description: " + description);
            QLog.debugLog("failingUrl: " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Bridges the interface between JS and Android for the built in function listed below.
     */
    public class NativeInterface {
        /**
         * The fields are set once in the constructor, and the getters below hand them to page
         * scripts unchanged.
         */
        String surveyDefinition;
        String surveyOptions;
        String androidAppVersion;
        String surveySession;
        String contact;
        boolean showRestartButton;
        String additionalED;
        NativeInterface(String surveyDefinition,
                        String surveyOptions,
                        String androidAppVersion,
                        boolean showRestartButton,
                        String surveySession,
                        String contact,
                        String additionalED) {

            this.surveyDefinition = surveyDefinition;
            this.surveyOptions = surveyOptions;
            this.androidAppVersion = androidAppVersion;
            this.showRestartButton = showRestartButton;
            this.surveySession = surveySession;
            this.contact = contact;
            this.additionalED = additionalED;
        }

        @JavascriptInterface
        public String getSurveyDefinition() {
            return surveyDefinition;
        }

        @JavascriptInterface
        public String getSurveyOptions() {
            return surveyOptions;
        }

        @JavascriptInterface
        public String getAndroidAppVersion() {
            return androidAppVersion;
        }

        @JavascriptInterface
        public String getSurveySession() {
            return surveySession;
        }

        @JavascriptInterface
        public boolean getShowRestartButton() {
            return showRestartButton;
        }

        @JavascriptInterface
        public String getContact() {
            return contact;
        }

        @JavascriptInterface
        public String getAdditionalED() {
            return additionalED;
        }

        @JavascriptInterface
        public void triggerEvent(String key, String value) {
            // Bridge methods run on a WebView background thread, so the event is posted to the
            // view's UI thread before handleJSRequest touches views or dialogs.
            surveyView.post(new JavascriptRunnable(key, value));
        }

        @JavascriptInterface
        public String getEnvironment() {
            // Tells the engine it is running inside the app rather than in a browser.
            return "app";
        }

        class JavascriptRunnable implements Runnable {
            String key;
            String value;

            JavascriptRunnable(String key, String value) {
                this.key = key;
                this.value = value;
            }

            public void run() {
                handleJSRequest(key, value);
            }
        }
    }

    /**
     * Bridges the interface between JS and Android for the built in function listed below.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void pickFileForQuestion(String currentUPQID) {
            SurveyViewModal.this.currentUPQID = currentUPQID;
            try {
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pririmex");
                if (!photo.exists()) {
                    photo.mkdirs();
                }

                // Each capture gets a file name from the current time in milliseconds, for example
                // "QIMG_" followed by the millisecond count, inside a "Pririmex" folder under the
                // public Pictures directory.
                File fp = new File(photo + File.separator + "QIMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                // The authority is the package name plus ".provider", which must match a
                // FileProvider declared for the app, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fp);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // emits a uri for the image taken
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent chooserIntent = Intent.createChooser(contentSelectionIntent, QApplication.context.getString(R.string.file_chooser));
                // EXTRA_INITIAL_INTENTS puts the camera alongside the document picker in the same
                // chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            } catch (Exception e) {
                Toast.makeText(SurveyViewModal.this, QApplication.context.getString(R.string.need_device_permissions), Toast.LENGTH_LONG).show();
                Log.d("PickFileForQuestion", "Unable to access file system or camera", e);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        storeGeoLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private boolean shouldStoreNewLocation(Location location) {
        BigDecimal newLatitude = BigDecimal.valueOf(location.getLatitude());
        BigDecimal newLongitude = BigDecimal.valueOf(location.getLongitude());
        // Fixes are refused before the engine is ready, with an accuracy of 0, or after updates
        // have been cancelled.
        if (!isStarted || location.getAccuracy() == 0 || locationManager == null) {
            return false;
        }
        // Compares decimal places. Stored 12.3456 (scale 4) against new 12.34567 (scale 5) is more
        // precise and is stored. At equal scales, only a strictly smaller accuracy wins. New 12.3
        // against stored 12.34, with the longitudes equal in scale, is rejected.
        if (latitude != null && longitude != null) { //not the first call
            // a coordinate with more decimal places is more precise
            final boolean moreAccurate = newLatitude.scale() > latitude.scale() ||
                    newLongitude.scale() > longitude.scale();
            // with the same precision, only a better accuracy is stored
            final boolean equaledOld = newLatitude.scale() == latitude.scale() &&
                    newLongitude.scale() == longitude.scale();

            if (!moreAccurate) {
                if (!equaledOld) {
                    return false;
                } else if ( !(location.getAccuracy() < accuracy) ) {
                    return false;
                }
            }
        }

        return true;
    }

    private void storeGeoLocation(Location location) {
        if (shouldStoreNewLocation(location)) {
            // The stored values are updated before the push, so the next fix is compared against
            // this one.
            accuracy = location.getAccuracy();
            latitude = BigDecimal.valueOf(location.getLatitude());
            longitude = BigDecimal.valueOf(location.getLongitude());

            // Locale.US keeps the decimal point regardless of device language. %f prints six
            // decimals, so 12.3456789 is sent as 12.345679.
            runJavaScript(surveyView, String.format(Locale.US, "window.Pririmex.Location.longitude = %f;", location.getLongitude()));
            runJavaScript(surveyView, String.format(Locale.US, "window.Pririmex.Location.latitude = %f;", location.getLatitude()));
            runJavaScript(surveyView, String.format(Locale.US, "window.Pririmex.Location.altitude = %f;", location.getAltitude()));
            runJavaScript(surveyView, String.format(Locale.US, "window.Pririmex.Location.accuracy = %f;", location.getAccuracy()));
            runJavaScript(surveyView, "window.Pririmex.storeGeolocation();");
            locationUpdate.setText(R.string.location_recorded);
            // After a fix is recorded the banner slides out; the listener sets it to GONE when the
            // animation ends so it stops taking space.
            final Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_from_top_animation);
            slideOut.setFillAfter(true);
            slideOut.setFillEnabled(true);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    locationUpdate.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            locationUpdate.startAnimation(slideOut);
        }
    }

    public void runJavaScript(WebView surveyView, String message) {
        // evaluateJavascript exists only from KitKat on; older devices run the script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            surveyView.evaluateJavascript(message, null);
        } else {
            surveyView.loadUrl("javascript:" + message);
        }
    }
    private void pickFileForQuestion(String currentUPQID) {
        this.currentUPQID = currentUPQID;
        try {
            File photo = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Pririmex");
            if (!photo.exists()) {
                photo.mkdirs();
            }

            File fp = new File(photo + File.separator + "QIMG_" +
                    String.valueOf(System.currentTimeMillis()) + ".jpg");

            imageUri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider",
                    fp);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // emits a uri for the image taken
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // This picker offers video capture as well as photo capture and the document chooser.
            // It is the one the "selectFile" event uses.
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");


            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, QApplication.context.getString(R.string.file_chooser));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{cameraIntent, videoIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

        } catch (Exception e) {
            Toast.makeText(this, QApplication.context.getString(R.string.need_device_permissions), Toast.LENGTH_LONG).show();
            // The usual cause is missing storage or camera permission, or a FileProvider that is
            // not configured, and the user is shown a permission toast.
            QLog.printError(e);
        }
    }
}
