/*
 * Lists the surveys held in the local database and keeps them in step with the server. Startup has
 * two phases: onCreate sets up logging, TLS and crash reporting, then launches MigrationActivity;
 * its result, via postMigrationSetup or the proceed button, builds the layout and registers
 * receivers, and migrationActivityComplete keeps onStart, onResume and onPause idle until then. A
 * scheduled runnable uploads responses and starts SurveyDownloadService for downloaded surveys.
 * Local broadcasts update the shared downloading set and the viewed survey id, and updateAdapters
 * reloads the list from the database on the UI thread.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pririmex.offlinesurveys.C;
import com.pririmex.offlinesurveys.CustomViews.FormArrayAdapter;
import com.pririmex.offlinesurveys.Models.DBMigration;
import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.EncryptedDatabase;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.SurveySort;
import com.pririmex.offlinesurveys.Models.UpdateManager;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.QAPIRequestForSurveys;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.SurveyAPI;
import com.pririmex.offlinesurveys.QFramework.UpdateSurveyException;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.services.SurveyDownloadService;
import com.pririmex.offlinesurveys.tasks.MakeBackupTask;
import com.pririmex.offlinesurveys.util.Responses;
import com.pririmex.offlinesurveys.util.Tls12SocketFactory;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, LifecycleObserver,
		SearchView.OnQueryTextListener
{
	/**
	 * Set in setupStaticVariables and used as the SharedPreferences file name for launch, backup
	 * and auto-update settings.
	 */
	public static String                  PACKAGE_NAME                  = "";
	public static String                  OS_VERSION                    = "";
	/**
	 * Package versionName; stays empty if the package lookup fails.
	 */
	public static String                  APP_VERSION                   = "";
	/**
	 * The "version" field of files/www/package.json; stays empty if the file is missing or its
	 * JSON is bad.
	 */
	public static String                  JFE_VERSION                   = "";
	public static String                  protocol = "https://";
	/**
	 * Set in onCreate from FLAG_DEBUGGABLE; Crashlytics is started only when this is false.
	 */
	public static boolean                 isDebuggable = false;
	/**
	 * Starts true, so the first onStart after launch runs UpdateManager; onStart then clears it.
	 * Being static, it keeps its value when the activity is re-created in the same process.
	 */
	public static boolean                 returningFromBackground = true;
	/**
	 * True when the large_layout resource is set; smaller screens are locked to portrait in
	 * postMigrationSetup.
	 */
	public static boolean                 isLargeLayout;

	private QUser                         user;
	/**
	 * Mirrors the database's surveys, sorted by SurveySort. updateAdapters clears and refills this
	 * list in place because the main adapter holds this same list object.
	 */
	private ArrayList<Survey>             surveyObjectStorage = new ArrayList<Survey>();
	/**
	 * Search results from onQueryTextChange; row positions index this list while useFilteredList
	 * is true.
	 */
	private ArrayList<Survey>             filteredArrayList;
	/**
	 * Ids of surveys whose download has been announced as started but not yet finished. The same
	 * set object is handed to every FormArrayAdapter, so changes show once the adapter is
	 * refreshed.
	 */
	private HashSet<String>               surveysDownloading = new HashSet<>();
	private FormArrayAdapter              adapter;
	private ListView                      surveyListView;
	private ProgressBar                   progressSpinner;
	private SearchView                    searchView;
	private ImageButton                   settingsButton, refreshButton;
	private TextView                      updateStatusTextView;
	/**
	 * Tasks cancelled when settings return OK and in onDestroy.
	 */
	private List<AsyncTask<Void, Void, Void>> tasks = new ArrayList<AsyncTask<Void, Void, Void>>();
	private boolean                       useFilteredList = false;
	private static final int              REQUEST_PERMISSIONS = 1;
	/**
	 * True between onStart and onPause once migration setup is done.
	 */
	private static boolean                active;
	private NetworkStateBroadcastReceiver receiver;
	private GestureDetectorCompat         konamiDetector;
	/**
	 * Sequence of fling letters (U, D, L, R) that dispatchTouchEvent compares with konamiState
	 * before it runs handleKonami.
	 */
	private final String                  konamiPattern = "UUDDLRLR";
	/**
	 * Letters collected so far. It is reset when it stops being a prefix of the pattern, after a
	 * fling that gives no direction, and in onPause.
	 */
	private String                        konamiState = "";
	/**
	 * A survey whose name begins or ends with this text is downloaded automatically by
	 * checkForSurveysToAutoDownload.
	 */
	private String                        autoDownloadTitleTrigger = "[OFFLINE]";
	private static final int              SETTINGS_REQUEST_CODE = 1;
	private static final int              MIGRATION_REQUEST_CODE = 2;
	/**
	 * Gate for the lifecycle callbacks that use widgets, which exist only after
	 * postMigrationSetup.
	 */
	private boolean                       migrationActivityComplete = false;
	/**
	 * Id of the survey open in the survey view, or null; shouldAutoUpdateSurvey never refreshes
	 * this survey.
	 */
	private String                        currentSurveyViewId;
	// receiver for survey download begin
	private BroadcastReceiver onSurveyDownloadStart = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String fileId = intent.getStringExtra("surveyId");
			// mark as downloading
			surveysDownloading.add(fileId);
			// updateAdapters reloads the list on the UI thread and notifies the adapter, so the
			// row picks up its new downloading state.
			updateAdapters();
		}
	};
	// receiver for survey download finish
	private BroadcastReceiver onSurveyDownloadFinish = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String fileId = intent.getStringExtra("surveyId");
			// no longer downloading
			surveysDownloading.remove(fileId);
			updateAdapters();
		}
	};
	/**
	 * Registered for the activity's whole lifetime. The incompatible and inactive receivers below
	 * are registered only between onResume and onPause.
	 */
	private BroadcastReceiver onSurveyDownloadFatal = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			Toast.makeText(MainActivity.this, QApplication.context.getString(R.string.survey_view_survey_status_download_error), Toast.LENGTH_SHORT).show();
		}
	};
	// receivers for download status toasts (only while this screen is active)
	private BroadcastReceiver onSurveyIncompatible = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			Toast.makeText(MainActivity.this, QApplication.context.getString(R.string.survey_view_survey_status_incompatible), Toast.LENGTH_SHORT).show();
		}
	};
	private BroadcastReceiver onSurveyInactive = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			Toast.makeText(MainActivity.this, QApplication.context.getString(R.string.survey_view_inactivity_error), Toast.LENGTH_SHORT).show();
		}
	};
	// receiver to stop auto-update of the survey currently being viewed
	private BroadcastReceiver onSurveyViewInit = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			currentSurveyViewId = intent.getStringExtra("surveyId");
		}
	};
	private BroadcastReceiver onSurveyViewDestroyed = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			currentSurveyViewId = null;
		}
	};
	// Auto ingestion functions
	private static HashMap<String, Boolean> surveyResponsesUploading = new HashMap<String, Boolean>();

	/**
	 * verifyPermissions requests all of these together; hasPermissions reports them granted only
	 * when every entry is.
	 */
	private static String[] PERMISSIONS_ALL = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Handle of the scheduled autoUpdater. Every place that schedules first checks that this is
	 * null or cancelled, so a second schedule is not started while one is live.
	 */
	private ScheduledFuture<?> autoUpdaterHandle;
	/**
	 * Pool threads run autoUpdater; the pool is shut down in onDestroy, after which it accepts no
	 * new schedule.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
	/**
	 * With these values the first pass comes 15 seconds after scheduling and then every 60
	 * seconds, e.g. at 15, 75 and 135 seconds.
	 */
	private final int INITIALDELAY = 15; // seconds
	private final int LONGDELAY = 60; // seconds
	/**
	 * Runs on a scheduler thread, not the UI thread. Each pass needs a stored user and a reachable
	 * server. Per-user options apply to every downloaded survey, and a per-survey option can
	 * switch on uploading for one survey. Surveys that are not downloaded are skipped.
	 */
	private Runnable autoUpdater = new Runnable() {
		public void run() {

			try {
				boolean autoUploadResponses = false;
				boolean autoUpdateSurveys = false;
				Activity activity = MainActivity.this;
				// Reachability is checked against the signed-in user's own base URL.
				if ( user != null && Utils.isNetworkOnline(activity, user.baseUrl()) ) {
					SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);

					if (user != null && user.getUsername() != null) {
						// Keys are the username followed by the option name, so each user keeps
						// separate settings; missing keys fall back to the defaults.
						autoUploadResponses = prefs.getBoolean(user.getUsername() + "AutoUploadResponses", C.OPTION_AUTO_UPLOAD_RESPONSES_DEFAULT);
						autoUpdateSurveys = prefs.getBoolean(user.getUsername() + "AutoUpdateSurveys", C.OPTION_AUTO_UPDATE_SURVEYS_DEFAULT);
					}

					for (final Survey s : surveyObjectStorage) {
						if (s.isDownloaded()) {
							// The per-survey key is the survey id followed by
							// "AutoUploadResponses"; either switch turns uploading on.
							if (autoUploadResponses || prefs.getBoolean(s.getSurveyID() + "AutoUploadResponses", C.OPTION_AUTO_UPLOAD_RESPONSES_DEFAULT)) {

								// Skips surveys flagged in surveyResponsesUploading; an id never
								// seen before counts as not uploading.
								if (!MainActivity.areSurveyResponsesUploading( s.getSurveyID() )) {
									// Each upload runs in its own AsyncTask, so this pass does not
									// wait for it; the result string is ignored.
									new AsyncTask<Void, Void, String>() {
										@Override
										protected String doInBackground(Void... voids) {
											// try to upload responses
											Responses.uploadResponses(
													s,
													activity
											);
											return "";
										}

										@Override
										protected void onPostExecute(String string) {
										}
									}.execute();
								}
							}
							if (autoUpdateSurveys) {
								// shouldAutoUpdateSurvey may ask the server for version data, and
								// that call runs here on the scheduler thread.
								if ( MainActivity.this.shouldAutoUpdateSurvey( s ) ) {
									Intent intent = new Intent( MainActivity.this, SurveyDownloadService.class );
									intent.putExtra("surveyId", s.getSurveyID());
									intent.putExtra("user", user);
									intent.putExtra("filesPath", activity.getFilesDir().getAbsolutePath());
									// This path passes forceRefresh true for already downloaded
									// surveys; the auto-download path for undownloaded surveys
									// passes false.
									intent.putExtra("forceRefresh", true);

									MainActivity.this.startService(intent);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Catching here keeps the fixed-rate schedule alive, because an exception escaping
				// run would stop all later executions.
				QLog.debugLog("An auto uplaod error has occurred.");
				QLog.printError(e);
			}
		}
	};

	/** Private Classes */
	class NetworkStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Going online starts the schedule if none is live; going offline cancels it. cancel(true)
		 * also interrupts a pass that is running.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( Utils.isNetworkOnline( MainActivity.this ) )  {
				if (autoUpdaterHandle == null || autoUpdaterHandle.isCancelled()) {
					autoUpdaterHandle = scheduler.scheduleAtFixedRate(autoUpdater, INITIALDELAY, LONGDELAY, TimeUnit.SECONDS);
				}
			}
			else {
				if (autoUpdaterHandle != null && !autoUpdaterHandle.isCancelled()) {
					autoUpdaterHandle.cancel(true);
				}
			}
		}
	}

	/** Override Methods */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so output from the rest of startup already goes to the log
		// file.
		redirectOutputToFile();

		super.onCreate(savedInstanceState);

		// Set TLS12 for SSL
		try {
			// Passing nulls to init selects the default key and trust managers. The wrapped
			// factory becomes the default for every HttpsURLConnection opened later in the
			// process.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			SSLSocketFactory defaultFactory = sslContext.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(defaultFactory));
		} catch (Exception e){
			QLog.debugLog("MainActivity - Error while setting TLS 1.2");
			QLog.printError(e);
		}

		// Check whether the app is debuggable
		isDebuggable =  0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
		if (!isDebuggable) {
			Fabric.with(this, new Crashlytics());
			Crashlytics.getInstance().setDebugMode(true);

			if ( user != null ) {
				Crashlytics.setString("User", user.getUsername());
				Crashlytics.setString("Datacenter", user.getDatacenterURL());
			}
		}

		// Add a gesture listener for Konami
		konamiDetector = new GestureDetectorCompat(this,new KonamiDetectorGestureListener());

		// Request permissions at runtime for Android 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Runtime permission requests apply from Android 6.0; older versions grant the
			// permissions at install.
			verifyPermissions(this);
		}

		// Launch migration activity (on UI thread); upon result, finish setup
		startActivityForResult(new Intent(this,MigrationActivity.class),MIGRATION_REQUEST_CODE);
	} // onCreate

	/**
	 * Second startup phase, run from the migration result or from the proceed button. It sets the
	 * gate flag first, then builds the layout and fills the static version values. It connects the
	 * widgets and opens sign-in when no user is stored. Last, it starts the network receiver, the
	 * process observer, the auto-updater and the download receivers.
	 */
	private void postMigrationSetup() {
		migrationActivityComplete = true;

		// Set Layout
		setContentView(R.layout.activity_main);

		isLargeLayout = getResources().getBoolean(R.bool.large_layout);

		if ( ! isLargeLayout ) {
			// Must set as portrait for smaller screen sizes
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set up static variables
		setupStaticVariables();

		// Link to widgets
		surveyListView = (ListView) findViewById(R.id.SurveysListView);
		// The adapter wraps surveyObjectStorage and surveysDownloading directly, so updateAdapters
		// and the download receivers change what it shows without building a new adapter.
		this.adapter = new FormArrayAdapter(this,R.layout.form_row,surveyObjectStorage,surveysDownloading);
		surveyListView.setAdapter(adapter);
		surveyListView.setOnItemClickListener(this);
		searchView = (SearchView)findViewById(R.id.surveySearchView);
		searchView.setOnQueryTextListener(this);
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(this);
		refreshButton = (ImageButton) findViewById(R.id.refreshAllSurveys);
		refreshButton.setOnClickListener(this);
		progressSpinner = (ProgressBar) findViewById(R.id.MainActivityProgressBar);
		updateStatusTextView = (TextView) findViewById(R.id.MainActivityUpdateDisplay);
		updateStatusTextView.setTypeface(QApplication.HVN);

		// Show settings if no user info is present
		user = QApplication.database.getUser();
		// With no stored user, settings opens with startImmediateLogin set; an OK result returns
		// under SETTINGS_REQUEST_CODE and loads the surveys.
		if (user == null) {
			Intent intent = new Intent(this, SettingsModal.class);
			intent.putExtra("startImmediateLogin", true);
			startActivityForResult(intent,SETTINGS_REQUEST_CODE);
		}

		// Check first use
		checkFirstUse();

		// Observes the whole process, so connectListener and disconnectListener run when the app
		// as a whole enters or leaves the foreground, not just this activity.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		receiver = new NetworkStateBroadcastReceiver();
		// Connectivity change broadcasts reach NetworkStateBroadcastReceiver, which starts or
		// cancels the auto-updater.
		registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		//Network-based selection for updater repeat
		if (Utils.isNetworkOnline(this)) {
			// Starts the schedule now if online; otherwise the network receiver starts it once a
			// connection appears.
			if (autoUpdaterHandle == null || autoUpdaterHandle.isCancelled()) {
				autoUpdaterHandle = scheduler.scheduleAtFixedRate(autoUpdater, INITIALDELAY, LONGDELAY, TimeUnit.SECONDS);
			}
		}

		// Allow network operations on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// register receiver for downloading tasks
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// These five stay registered until onDestroy. LocalBroadcastManager delivers on the main
		// thread, so the receivers can change the downloading set and call updateAdapters.
		lbm.registerReceiver(onSurveyDownloadStart, new IntentFilter(SurveyDownloadService.SurveyDownloadStart));
		lbm.registerReceiver(onSurveyDownloadFinish, new IntentFilter(SurveyDownloadService.SurveyDownloadFinish));
		lbm.registerReceiver(onSurveyDownloadFatal, new IntentFilter(SurveyDownloadService.SurveyDownloadFatal));
		lbm.registerReceiver(onSurveyViewInit, new IntentFilter("SurveyViewInit"));
		lbm.registerReceiver(onSurveyViewDestroyed, new IntentFilter("SurveyViewDestroyed"));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Before migration setup the widgets used below do not exist; the proceed button calls
		// onStart again once setup is done.
		if (! migrationActivityComplete) return;

		active = true;
		if ( returningFromBackground ) {
			// Runs only when the flag is set, and then clears it.
			new UpdateManager(this,this).execute();
			returningFromBackground = false;
		}

		// Start the auto updater when online
		if (Utils.isNetworkOnline(this)) {
			if (autoUpdaterHandle == null || autoUpdaterHandle.isCancelled()) {
				autoUpdaterHandle = scheduler.scheduleAtFixedRate(autoUpdater, INITIALDELAY, LONGDELAY, TimeUnit.SECONDS);
			}
		}
	} // onStart

	@Override
	protected void onResume()
	{
		super.onResume();
		if (! migrationActivityComplete) return;

		// The low-storage warning is checked again on every resume.
		checkStorage();
		settingsButton.setEnabled(true);
		refreshButton.setEnabled(true);

		QApplication.database.processExpiredResponsesForAllSurveys();

		user = QApplication.database.getUser();

		if ( user == null ) {
			surveyObjectStorage.clear();
		}
		else if ( user.getContactType() == QUser.ContactType.UNKNOWN ) {
			QApplication.database.updateUserContactType(user.getUsername(), user.updateAndGetContactType());
		}

		updateAdapters();
		// The database's full survey list is checked on each resume, so a tagged survey still not
		// downloaded is tried again whenever the screen returns while online.
		checkForSurveysToAutoDownload( QApplication.database.getSurveys() );

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Registered here and unregistered in onPause, so these toasts appear only while this
		// screen is in the foreground.
		lbm.registerReceiver(onSurveyIncompatible, new IntentFilter(SurveyDownloadService.SurveyIncompatible));
		lbm.registerReceiver(onSurveyInactive, new IntentFilter(SurveyDownloadService.SurveyInactive));
	} // onResume

	@Override
	protected void onPause()
	{
		super.onPause();
		// The buttons disabled here are enabled again in onResume.
		if (! migrationActivityComplete) return;

		active = false;
		settingsButton.setEnabled(false);
		refreshButton.setEnabled(false);
		konamiState = "";  // Reset Konami
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyIncompatible);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyInactive);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		active = false;

		// Scheduled updates, tracked tasks, receivers and the process observer are stopped so they
		// do not run against a destroyed activity.
		if (autoUpdaterHandle != null && !autoUpdaterHandle.isCancelled()) {
			autoUpdaterHandle.cancel(true);
		}

		for (AsyncTask<Void, Void, Void> task : tasks) {
			task.cancel(true);
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadStart);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadFinish);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyDownloadFatal);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyViewInit);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSurveyViewDestroyed);
		// receiver is null if postMigrationSetup never ran, e.g. when the app is closed from the
		// migration-blocked screen.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		// The handle was cancelled above; shutdown also stops the pool from taking new schedules.
		scheduler.shutdown();
	}

	/**
	 * Sends System.out and System.err to the app's private log directory, one file per day named
	 * log- plus the date as yyyy-MM-dd. Output is appended across launches, and the autoflush
	 * stream writes each println through. On failure the error is logged and output stays where it
	 * was.
	 */
	public void redirectOutputToFile(){
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String date = df.format(new Date());
			File outFile = new File(QApplication.context.getDir("log", MODE_PRIVATE),"log-"+date+".txt");
			// createNewFile does nothing when the day's file already exists; the stream then opens
			// it in append mode.
			outFile.createNewFile();
			PrintStream outPrintStream = new
					PrintStream(new BufferedOutputStream(new FileOutputStream(outFile, true)), true);
			System.setOut(outPrintStream);
			System.setErr(outPrintStream);
		} catch (Exception e){
			QLog.debugLog("Something went wrong while redirection stdout and stderr to a file");
			QLog.printError(e);
		}
	}

	private void checkStorage(){
		IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		// With a null receiver nothing is registered; the call returns the current sticky
		// low-storage broadcast, which is non-null only while the system flags storage as low.
		Intent lowStorageIntent = registerReceiver(null, filter);
		boolean storageLow = lowStorageIntent != null;
		if (storageLow){
			QLog.debugLog("Low storage - showing alert");
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.low_storage_title)
					.setMessage(R.string.low_storage_error)
					.setNegativeButton(
							R.string.low_storage_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									QLog.debugLog("Low storage - user acknowledged");
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
	}

	/**
	 * Shows status text at the bottom: it slides in over 2 seconds, then slides out over 3 seconds
	 * and is hidden, about 5 seconds in all. It touches views, so it must be called on the UI
	 * thread.
	 */
	public void showUpdateStatus(String status){
		updateStatusTextView.setText(status);
		updateStatusTextView.setVisibility(View.VISIBLE);
		final Animation slideInAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_from_bottom_animation);
		slideInAnimation.setDuration(2000);
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// after sliding in, slide out
				final Animation slideOutAnimation = AnimationUtils.loadAnimation(MainActivity.this,
						R.anim.slide_out_from_bottom_animation);
				slideOutAnimation.setDuration(3000);

				slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// GONE after the slide-out, so the hidden text takes no layout space.
						updateStatusTextView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				slideOutAnimation.setFillAfter(true);
				slideOutAnimation.setFillEnabled(true); // keep the slid-out state at the end
				updateStatusTextView.startAnimation(slideOutAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		updateStatusTextView.startAnimation(slideInAnimation);
	} // showUpdateStatus

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings button and the sign-in at start both use SETTINGS_REQUEST_CODE.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if ( resultCode == RESULT_OK ) {
				// Pending tasks are cancelled before the user and surveys are reloaded for a
				// possibly different account.
				for (AsyncTask<Void, Void, Void> task : tasks) {
					task.cancel(true);
				}
				user = QApplication.database.getUser();
				new UpdateManager(this,this).execute();
				getSurveys();
			}
		}
		else if ( requestCode == MIGRATION_REQUEST_CODE) {
			QLog.debugLog("DBMigration Activity complete with status="+resultCode);
			QLog.debugLog("DBMigration Application using " + (QApplication.database instanceof EncryptedDatabase ? "encrypted" : "unencrypted") + " database");
			// A failed migration or a remigration stops normal startup and shows the
			// migration_blocked layout; otherwise postMigrationSetup continues at once.
			if ( MigrationActivity.failedMigration() || MigrationActivity.isRemigration() ) {
				setContentView(R.layout.migration_blocked);
				TextView migrationFailureMessage = (TextView)findViewById(R.id.migrationFailureMessage);
				Button proceedButton = (Button)findViewById(R.id.proceedButton);

				if (MigrationActivity.isRemigration()) {
					migrationFailureMessage.setText(R.string.DBMigration_notification_remigrated);
					proceedButton.setText(R.string.DBMigration_use_new_database);
				}

				// Show detailed message(s)
				if (MigrationActivity.failedMigration()) {
					migrationFailureMessage.append("\n\n" + getString(R.string.DBMigration_failure_generic));
				}
				// resultCode is a bit mask, so a disk and a verification failure show both messages.
				if ( (resultCode & MigrationActivity.MIGRATION_FAILED_NO_SPACE) != 0 ) {
					migrationFailureMessage.append("\n\n" + getString(R.string.DBMigration_failure_disk));
				}
				if ( (resultCode & MigrationActivity.MIGRATION_FAILED_VERIFICATION) != 0 ) {
					migrationFailureMessage.append("\n\n" + getString(R.string.DBMigration_failure_verification));
				}
				if ( (resultCode & MigrationActivity.MIGRATION_BACKUP_FAILED) != 0 ) {
					migrationFailureMessage.append("\n\n" + getString(R.string.DBMigration_failure_backup));
				}

				// Sending a backup and closing the app are always available on this screen;
				// proceeding is not always allowed.
				findViewById(R.id.sendBackup).setOnClickListener(this);
				findViewById(R.id.closeApp).setOnClickListener(this);
				// if it failed AND it was a *re*-migration, proceeding is not possible
				if ( MigrationActivity.isRemigration() && MigrationActivity.failedMigration() ) {
					// With the button disabled and given no listener, the user can only close the
					// app or send a backup.
					proceedButton.setEnabled(false);
				}
				else {
					proceedButton.setOnClickListener(this);
				}

				// Returning leaves migrationActivityComplete false, so the lifecycle callbacks
				// keep skipping their work until the proceed button runs setup.
				return;
			}

			postMigrationSetup();
		}
	}

	/**
	 * Hides the list, shows the spinner and disables the list and both buttons while the server
	 * request runs; updateSurveys restores all of them whether it succeeds or fails.
	 */
	private void getSurveys()
	{
		surveyListView.setVisibility(View.GONE);
		progressSpinner.setVisibility(View.VISIBLE);

		surveyListView.setEnabled(false);
		refreshButton.setEnabled(false);
		settingsButton.setEnabled(false);

		new QAPIRequestForSurveys(this).execute();
	}

	/**
	 * Reconciles the local database with the server list. Local surveys the server no longer lists
	 * are deleted and new ones are stored. A survey whose last-modified value changed gets its
	 * active state and last-modified value updated, and also its name if not downloaded. E.g. with
	 * local A, B, C and remote B, C, D, A is removed and D is stored, while B and C change only if
	 * their last-modified values differ.
	 */
	public void updateSurveys(ArrayList<Survey> remoteSurveys, boolean success, String message)
	{
		if (success) {
			HashSet<String> localSurveyID = new HashSet<String>();
			for (Survey s : surveyObjectStorage) {
				localSurveyID.add(s.getSurveyID());
			}
			HashSet<Survey> remoteSurveySet = new HashSet<Survey>(remoteSurveys);
			for (Survey s : remoteSurveySet) {
				if (localSurveyID.contains(s.getSurveyID())) {
					localSurveyID.remove(s.getSurveyID());
				}
			}
			// Purge removed surveys from local DB.
			for (String toRemove : localSurveyID) {
				QApplication.database.removeSurvey(toRemove);
			}

			// Update rest of surveys
			for (Survey s : remoteSurveySet) {
				//Check if the remote-local pair exists. If it does not, store remote. FIRST SYNC
				if ( QApplication.database.getSurvey(s.getSurveyID()).getSurveyID() == null ) {
					QApplication.database.storeNewSurvey(s, false);
				}

				//Check if LastModified values differ between remote and local. If they do, update local.
				if ( !s.getLastModified().equals(QApplication.database.getSurvey(s.getSurveyID()).getLastModified()) ) {
					Survey existingSurvey = QApplication.database.getSurvey(s.getSurveyID());
					existingSurvey.setActive(s.isActive());
					existingSurvey.setLastModified(s.getLastModified());

					// Downloaded surveys keep their local name; only undownloaded ones take the
					// server's name.
					if ( !QApplication.database.getSurvey(s.getSurveyID()).isDownloaded() ) {
						existingSurvey.setName(s.getName());
					}

					QApplication.database.updateSurvey(existingSurvey);
				}
			}

			checkForSurveysToAutoDownload(remoteSurveys);
		}
		else {
			// The server message is turned into user text by Utils.getMessageFromQAPI, with
			// UpdateSurveyException.fallbackMessage as the fallback.
			UpdateSurveyException exception = new UpdateSurveyException(message);
			String msg = Utils.getMessageFromQAPI(this,
					exception.getMessage(),
					UpdateSurveyException.fallbackMessage);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}

		// Runs on both paths and undoes what getSurveys hid and disabled.
		updateAdapters();
		progressSpinner.setVisibility(View.GONE);
		surveyListView.setVisibility(View.VISIBLE);
		surveyListView.setEnabled(true);
		refreshButton.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	/**
	 * The tag matches only at the start or end of the name: "[OFFLINE] Intake" and "Intake
	 * [OFFLINE]" match, but "Intake [OFFLINE] v2" does not. Matching surveys not yet downloaded
	 * are sent to SurveyDownloadService with forceRefresh false. When offline, a toast is shown
	 * once for each such survey instead.
	 */
	private void checkForSurveysToAutoDownload(ArrayList<Survey> surveys) {
		// check if there are trigger keywords in surveys, start downloading immediately if so
		for ( Survey s : surveys ) {
			if ( (s.getName().startsWith(autoDownloadTitleTrigger) || s.getName().endsWith(autoDownloadTitleTrigger)) ) {
				if (!s.isDownloaded()) {
					if (Utils.isNetworkOnline(this)) {
						Intent intent = new Intent(this, SurveyDownloadService.class);
						intent.putExtra("surveyId", s.getSurveyID());
						intent.putExtra("user", user);
						intent.putExtra("filesPath", getFilesDir().getAbsolutePath());
						intent.putExtra("forceRefresh", false);

						startService(intent);
					}
					else {
						Toast.makeText(this,QApplication.context.getString(R.string.currently_offline),Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Opens SurveyModal with the tapped survey's id in the "Survey" extra.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Intent intent = new Intent(this, SurveyModal.class);
		// The position indexes whichever list backs the current adapter, so the same list must
		// be used here.
		if ( useFilteredList ) {
			intent.putExtra("Survey", filteredArrayList.get(position).getSurveyID());
		}
		else {
			intent.putExtra("Survey", surveyObjectStorage.get(position).getSurveyID());
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View view)
	{
		// Handles clicks from two layouts: closeApp, proceedButton and sendBackup on the
		// migration-blocked screen, and refreshAllSurveys and settingsButton on the main list.
		switch (view.getId())
		{
			case R.id.closeApp:
				finish();
				break;
			case R.id.proceedButton:
				// After a failed first migration the app falls back to a new Database, opened
				// before setup uses it; otherwise the current database is kept.
				if ( MigrationActivity.failedMigration() && ! DBMigration.isMigrationComplete() ) {
					QApplication.database = new Database(QApplication.context);
					QApplication.database.open();
				}
				postMigrationSetup();
				// The real onStart and onResume already ran and returned early because setup was
				// not done, so they are called directly here.
				onStart();
				onResume();
				break;
			case R.id.refreshAllSurveys:
				// A refresh needs both a signed-in user and a connection; each missing condition
				// gets its own toast.
				if (user != null) {
					if (Utils.isNetworkOnline(this)) {
						getSurveys();
					}
					else {
						Toast.makeText(this, R.string.NoInternetConnection, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(this, R.string.main_activity_sign_in_failure, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sendBackup:
				Toast.makeText(MainActivity.this, QApplication.context.getString(R.string.packaging_data), Toast.LENGTH_LONG).show();
				SharedPreferences settings = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
				MakeBackupTask task = new MakeBackupTask(MainActivity.this, settings);
				task.execute();
				break;
			case R.id.settingsButton:
				Intent intent = new Intent(this, SettingsModal.class);
				// An OK result reloads the user and the surveys in onActivityResult.
				startActivityForResult(intent, SETTINGS_REQUEST_CODE);
				break;
			default:
				break;
		}
	}

	/** Public Methods */
	public static String getVersion()
	{
		// Joins the three strings with " - "; before setupStaticVariables runs all three are
		// empty, and the result is " -  - ".
		return OS_VERSION + " - " + APP_VERSION + " - " + JFE_VERSION;
	}

	/** Private Methods */
	private void updateAdapters()
	{
		// Posted to the UI thread, so receivers and background code can call it. It reloads the
		// sorted list from the database into the shared list and notifies the main adapter. It
		// also clears and collapses the search view, and shows the list even if getSurveys hid it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				surveyListView.setVisibility(View.VISIBLE);
				surveyObjectStorage.clear();
				surveyObjectStorage.addAll(QApplication.database.getSurveys());
				Collections.sort(surveyObjectStorage, new SurveySort());
				adapter.notifyDataSetChanged();
				searchView.setQuery("",false);
				searchView.clearFocus();
				searchView.setIconified(true);
			}
		});
	}
	/**
	 * Empty text restores the main adapter. Other text is filtered on a background thread by
	 * case-insensitive substring, e.g. "flu" matches "Flu Intake", and a new adapter is then put
	 * over the matches. Returning false leaves SearchView's default handling in place.
	 */
	public boolean onQueryTextChange(final String newText)
	{
		if (newText.length()==0) {
			useFilteredList = false; // To make sure that when we load the list, it gets the correct surveys
			surveyListView.setAdapter(adapter); // Reset to the full list
		}
		else {
			new AsyncTask<Void,Void,Void>()
			{
				// Built apart, and only then shown and used for taps, with the adapter it backs.
				private ArrayList<Survey> filtered = new ArrayList<Survey>();

				@Override
				protected Void doInBackground(Void... params)
				{
					for (Survey item: surveyObjectStorage)
					{
						if (item.getName().toLowerCase().contains(newText.toLowerCase()))
						{
							filtered.add(item);
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					// The list, the flag and the adapter change together, so onItemClick indexes
					// the same list the user sees.
					filteredArrayList = filtered;
					useFilteredList = true;
					surveyListView.setAdapter(new FormArrayAdapter(MainActivity.this,R.layout.form_row,filteredArrayList,surveysDownloading));
				}
			}.execute();
		}

		return false;
	}
	/**
	 * Returning false lets SearchView carry out its default submit action.
	 */
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}
	/**
	 * Fills the static name and version fields and logs them. JFE_VERSION is read line by line
	 * from files/www/package.json into one string and parsed as JSON. A missing file or bad JSON
	 * is logged and leaves the field unchanged.
	 */
	public void setupStaticVariables() {
		PACKAGE_NAME = getApplicationContext().getPackageName();
		OS_VERSION = Build.VERSION.RELEASE;
		PackageManager manager = getPackageManager();
		try {
			APP_VERSION = manager.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			QLog.printError(e);
		}

		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			FileInputStream fis = new FileInputStream(QApplication.context.getFilesDir().getAbsolutePath() + "/www/package.json");
			reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String text = builder.toString();
				JSONObject objectText = new JSONObject(text);
				JFE_VERSION = objectText.getString("version");
			} catch (Exception e) {
				QLog.printError(e);
			}
		} catch (Exception e){
			QLog.printError(e);
		} finally
		{
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					QLog.printError(e);
				}
			}
		}
		try {
			QLog.debugLog("OS Version " + MainActivity.OS_VERSION);
			QLog.debugLog("App Version " + MainActivity.APP_VERSION);
			QLog.debugLog("JFE Version " + MainActivity.JFE_VERSION);

			// Crashlytics is started in onCreate only for non-debuggable builds; any exception
			// from these calls is ignored.
			Crashlytics.setString("OS Version", MainActivity.OS_VERSION);
			Crashlytics.setString("App Version", MainActivity.APP_VERSION);
			Crashlytics.setString("JFE Version", MainActivity.JFE_VERSION);
		} catch (Exception e){
		}
	}

	/**
	 * Records the first launch under "AlreadyLaunched"; commit writes the change synchronously.
	 */
	private void checkFirstUse()
	{
		SharedPreferences settings = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);
		Boolean hasRun = settings.getBoolean("AlreadyLaunched", false);
		if (!hasRun)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("AlreadyLaunched", true);
			editor.commit();
		}
	}

	/**
	 * Every touch goes to the fling detector before normal dispatch, so a gesture anywhere on
	 * screen counts. konamiState is then kept only while it is a prefix of the pattern. "UUD"
	 * stays, "UUL" resets to empty, and the full "UUDDLRLR" resets the state and runs
	 * handleKonami. The event always continues to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		konamiDetector.onTouchEvent(event);
		if (!konamiPattern.startsWith(konamiState) ) {
			konamiState = "";
		}
		else if ( konamiPattern.equalsIgnoreCase(konamiState) ) {
			konamiState = "";
			handleKonami();
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Adds an image over the content and moves it right to left in 3 seconds, then removes it. On
	 * a 1080-pixel-wide screen it travels from x 1580 to x -500, so it starts and ends off screen.
	 * Its y offset stays at heightPixels/2 - 150.
	 */
	private void handleKonami() {
		final ImageView sheepbraham = new ImageView(this);
		FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		sheepbraham.setLayoutParams(params);

		// Set the ImageView content
		sheepbraham.setBackgroundResource(R.drawable.sheepbraham);
		sheepbraham.setAdjustViewBounds(true);

		// add view
		addContentView(sheepbraham, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		TranslateAnimation sheepbrahamAnimation = new TranslateAnimation(dm.widthPixels + 500, -500, dm.heightPixels/2 - 150, dm.heightPixels/2 - 150);
		sheepbrahamAnimation.setDuration(3000);

		sheepbrahamAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ViewGroup)sheepbraham.getParent()).removeView(sheepbraham);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		sheepbraham.startAnimation(sheepbrahamAnimation);
	}

	/**
	 * Turns a fling into one letter: the axis with the larger travel wins, and both the travel and
	 * the speed on that axis must exceed 10. Screen y grows downward, so a positive diffY gives D.
	 * E.g. a fling from (100,400) to (110,200) has diffY -200 and gives U.
	 */
	class KonamiDetectorGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 10;
		private static final int SWIPE_VELOCITY_THRESHOLD = 10;

		@Override
		public boolean onFling(MotionEvent e1,
							   MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD
							&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							pushAction("R");
						} else {
							pushAction("L");
						}
						result = true;
					}
				}
				else if (Math.abs(diffY) > SWIPE_THRESHOLD
						&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						pushAction("D");
					} else {
						pushAction("U");
					}
					result = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Any fling that gives no direction, including one that threw, clears the partial
			// sequence.
			if (!result) { // if not a direction, reset state until next
				konamiState = "";
			}

			return result;
		}

		private void pushAction(String action) {
			konamiState += action;
			QLog.debugLog("direction " + action + " state " + konamiState);
		}
	}

	/**
	 * Requests all five permissions at once if any is missing; the answer comes back to the
	 * activity's permission callback with request code REQUEST_PERMISSIONS.
	 */
	public static void verifyPermissions(Activity activity) {

		boolean hasPermission = hasPermissions(activity, MainActivity.PERMISSIONS_ALL);

		if (!hasPermission) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					MainActivity.PERMISSIONS_ALL,
					MainActivity.REQUEST_PERMISSIONS
			);
		}
	}

	/**
	 * Check that all given permissions have been granted, i.e. that each one is
	 * {@link PackageManager#PERMISSION_GRANTED}.
	 *
	 * @param activity the activity to check against
	 * @param permissions the permissions to check
	 * @return returns true if all permissions have been granted.
	 */
	private static boolean hasPermissions(Activity activity, String[] permissions) {

		// Stops at the first permission that is not granted; an empty array counts as all granted.
		for (int i = 0; i < permissions.length; i++) {
			if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the upload flag for a survey. An id never seen before is first recorded as false, so
	 * unboxing the result of get never meets null. The map is static and shared by every caller in
	 * the process.
	 */
	public static boolean areSurveyResponsesUploading(String surveyID) {
		if ( ! surveyResponsesUploading.containsKey(surveyID) ) {
			surveyResponsesUploading.put(surveyID, false);
		}

		return surveyResponsesUploading.get(surveyID);
	}
	/**
	 * Overwrites any earlier flag for this id.
	 */
	public static void setSurveyResponsesUploading(String surveyID, boolean surveyStatus) {
		surveyResponsesUploading.put(surveyID, surveyStatus);
	}

	/**
	 * True only when all of these hold: more than an hour has passed since the last refresh, and
	 * there are no partial or pending responses. The survey must not be open in the survey view.
	 * Finally, the server's newest version (last in the list) must differ from the local one, or
	 * the server must list no versions. E.g. refreshed 30 minutes ago gives false with no server
	 * call. After 65 minutes, versions [a, b] give false for local b and true for local a.
	 */
	private boolean shouldAutoUpdateSurvey( Survey s ) {
		// Cloned so that adding an hour does not change the survey's own last-refreshed value.
		Calendar refreshed = (Calendar)s.getLastRefreshed().clone();
		refreshed.add(Calendar.HOUR, 1);
		Date current = new Date();
		if (current.after(refreshed.getTime()) && ( s.getPartialCount() == 0 && s.getPendingCount()  == 0 ) && ( ! s.getSurveyID().equals(currentSurveyViewId) ) ) {
			// check if is newer
			List<String> versions = SurveyAPI.getSurveyVersions(s.getSurveyID());
			if ( versions.size() != 0 && versions.get(versions.size()-1).equals(s.getVersionID()) ) {
				// matches - don't update
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called when the process comes to the foreground; restarts the schedule if online and none is
	 * live.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void connectListener() {
		//Network-based selection for updater repeat
		if (Utils.isNetworkOnline(this)) {
			if (autoUpdaterHandle == null || autoUpdaterHandle.isCancelled()) {
				autoUpdaterHandle = scheduler.scheduleAtFixedRate(autoUpdater, INITIALDELAY, LONGDELAY, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Called when the process leaves the foreground; cancelling also interrupts a pass that is
	 * running.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void disconnectListener() {
		if (autoUpdaterHandle != null && !autoUpdaterHandle.isCancelled()) {
			autoUpdaterHandle.cancel(true);
		}
	}
}
