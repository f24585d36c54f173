/*
 * Runs the settings screen, where the user edits a device identifier and a global keyword, opens
 * help, advanced settings or the privacy page, logs out, or signs in again. onCreate wires the
 * views and handlers, and onResume reloads the stored user, sending the user to LoginView when
 * none exists. Every login flow uses request code 2 and returns to onActivityResult, which stores
 * the new user and either finishes with the login data or stays open after a reauthentication. The
 * device ID is kept in the package-named preferences, and the keyword in the
 * "embeddeddatatracking" preferences.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.AlertDialog;
import android.arch.lifecycle.LifecycleObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.tasks.MakeBackupTask;

import java.util.Calendar;

public class SettingsModal extends AppCompatActivity
        implements View.OnClickListener, TextView.OnEditorActionListener, LifecycleObserver {
    private EditText deviceIdentifierET;
    private QUser user;
    // bound by SettingsModal_ViewBinding
    EditText keyword;
    private LinearLayout userLoggedInLayout;
    private TextView usernameLoggedIn;
    /**
     * App-wide preferences named by MainActivity.PACKAGE_NAME; they hold "deviceID" and are passed
     * to the backup task.
     */
    private SharedPreferences prefs;
    private GestureDetectorCompat settingsTitleGestureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_modal);
        ButterKnife.bind(this);
        // On layouts that are not large, the screen is locked to portrait.
        if(!MainActivity.isLargeLayout) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Button cancelButton = (Button) findViewById(R.id.settingsButtonCancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(QApplication.HVN);

        Button helpButton = (Button) findViewById(R.id.settingsButtonHelp);
        helpButton.setOnClickListener(this);
        helpButton.setTypeface(QApplication.HVN);

        userLoggedInLayout = (LinearLayout) findViewById(R.id.user_logged_in_layout);

        Button logOut = (Button) findViewById(R.id.log_out_button);
        logOut.setOnClickListener(this);
        logOut.setTypeface(QApplication.HVN);

        Button reauthButton = (Button) findViewById(R.id.reauthenticate);
        reauthButton.setOnClickListener(this);
        reauthButton.setTypeface(QApplication.HVN);

        Button advancedSettings = (Button) findViewById(R.id.advanced_settings_button);
        advancedSettings.setOnClickListener(this);
        advancedSettings.setTypeface(QApplication.HVN);

        TextView privacyLink = (TextView) findViewById(R.id.settingsPrivacyLink);
        privacyLink.setOnClickListener(this);

        usernameLoggedIn = (TextView) findViewById(R.id.username_logged_in);
        usernameLoggedIn.setTypeface(QApplication.HVN);

        deviceIdentifierET = (EditText) findViewById(R.id.Device_id_edit_text);
        deviceIdentifierET.setOnEditorActionListener(this);
        deviceIdentifierET.setTypeface(QApplication.HVN);
        deviceIdentifierET.setRawInputType(InputType.TYPE_CLASS_TEXT);
        deviceIdentifierET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        deviceIdentifierET.setSingleLine(true);
        // Keeps the keyboard from opening on its own when the screen appears, even though the
        // device ID field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView deviceIdNameView = (TextView) findViewById(R.id.Device_id_title);
        deviceIdNameView.setTypeface(QApplication.HVN);

        TextView settingsTitle = (TextView) findViewById(R.id.settingsTitle);
        settingsTitle.setTypeface(QApplication.HVN);

        prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);

        // Gives the title a hidden gesture: the touch listener feeds every event to this detector,
        // and a double tap starts a backup.
        settingsTitleGestureListener = new GestureDetectorCompat(this, new SettingsTitleGestureListener());
        settingsTitle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return settingsTitleGestureListener.onTouchEvent(event);
            }
        });

        SharedPreferences embeddedDataPrefs = getSharedPreferences("embeddeddatatracking", Context.MODE_PRIVATE);
        // Setting the text fires the bound TextWatcher, so textChanged writes the loaded value
        // straight back to the same key.
        keyword.setText(embeddedDataPrefs.getString("keyword_global", null));

        // Replaced again in onResume, which always runs after onCreate.
        user = QApplication.database.getUser();
    }

    /**
     * Turns a double tap on the settings title into a data backup.
     */
    class SettingsTitleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Toast.makeText(SettingsModal.this, QApplication.context.getString(R.string.packaging_data), Toast.LENGTH_LONG).show();
            // The backup task gets the activity and the shared prefs, and the toast shows while it
            // runs.
            new MakeBackupTask(SettingsModal.this, prefs).execute();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true claims the first touch, so the detector keeps getting the later
            // events it needs to see a double tap.
            return true;
        }
    }

    /**
     * Called by the binding after each edit of the keyword field, so the stored keyword always
     * matches the field; apply() writes in the background.
     */
    public void textChanged(Editable editable) {
        SharedPreferences prefs = getSharedPreferences("embeddeddatatracking", Context.MODE_PRIVATE);
        prefs.edit().putString("keyword_global", editable.toString()).apply();
    }

    @Override
    protected void onResume (){
        super.onResume();

        //refetch QUser, it may have changed while this screen was in the background
        user = QApplication.database.getUser();
        if(user == null) {
            Intent intent = new Intent(SettingsModal.this, LoginView.class);
            intent.putExtra("reauth", false);
            startActivityForResult(intent, 2);
        } else {
            // An empty string is shown when no device ID has been stored yet.
            deviceIdentifierET.setText(prefs.getString("deviceID", ""));
            usernameLoggedIn.setText(getString(R.string.signed_in_as) + ": " + user.getUsername());
            userLoggedInLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
        MainActivity.returningFromBackground = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceID", deviceIdentifierET.getText().toString());
        // commit() writes synchronously, so the device ID is stored before the activity leaves the
        // foreground.
        editor.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settingsButtonHelp:
                Intent intent = new Intent(this, HelpModal.class);
                startActivity(intent);
                break;
            case R.id.settingsButtonCancel:
                // Reports cancellation to the caller with an empty intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case R.id.advanced_settings_button:
                startActivity(new Intent(this, AdvancedSettingsModal.class));
                break;
            case R.id.log_out_button:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.log_out_msg)
                        .setCancelable(false)
                        .setPositiveButton(Html.fromHtml(getLogOutText()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logOutUser();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                break;
            case R.id.reauthenticate:
                Intent loginIntent = new Intent(SettingsModal.this, LoginView.class);
                loginIntent.putExtra("reauth", true);
                // Sets reauth=true, so LoginView can tell a re-sign-in apart from a first login;
                // both results come back under request code 2.
                startActivityForResult(loginIntent, 2);
                break;
            case R.id.settingsPrivacyLink:
                // Opens the privacy statement in whatever app handles ACTION_VIEW for web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.surveyvendor.example/privacy-statement/")));
                break;
        }
    }

    /**
     * Builds the red HTML label for the log-out button from the current response count. For
     * example, 3 responses puts 3 in place of %s and adds "s" to the response word, 1 response
     * adds no "s", and 0 responses shows the log-out title instead.
     */
    private String getLogOutText() {
        int numResponses = QApplication.database.getAllResponses(null).size();
        if (numResponses != 0) {
            return String.format("<font color='red'>" + QApplication.context.getString(R.string.delete) + " %s "
                    + QApplication.context.getString(R.string.response) + (numResponses > 1 ? "s" : "") + "<font>", numResponses);
        } else {
            return "<font color='red'>" + QApplication.context.getString(R.string.log_out_title) + "<font>";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only a successful result under request code 2 is handled, and that code covers the first
        // login, reauthentication and login after log-out. Any other result leaves the screen
        // unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String username = data.getStringExtra("Username");
            String userID = data.getStringExtra("UserId");
            String apiToken = data.getStringExtra("APIToken");
            String datacenter = data.getStringExtra("Datacenter");
            String accessToken = data.getStringExtra("AccessToken");
            String refreshToken = data.getStringExtra("RefreshToken");
            String tokenType = data.getStringExtra("TokenType");
            // Defaults to 0 when the extra is missing, which makes the stored expiry the current
            // time.
            int expiresIn = data.getIntExtra("ExpiresIn", 0);
            String environment = data.getStringExtra("Environment");
            String ssoAttributes = data.getStringExtra("SSOAttributes");
            logInUser(username, userID, apiToken, datacenter,accessToken,refreshToken,tokenType, expiresIn,environment,ssoAttributes);
            // For a normal login, the same login data is passed back to whoever opened this screen
            // and the screen closes. For a reauthentication, a toast confirms success and the
            // screen stays open.
            if (!data.getBooleanExtra("Reauth", false)) {
                setResult(RESULT_OK, data);
                this.finish();
            } else {
                Toast.makeText(this, QApplication.context.getString(R.string.reauth_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces whatever user the database returns with a new QUser built from the login data.
     */
    private void logInUser(String username, String userID, String apiToken, String datacenter, String accessToken, String refreshToken, String tokenType, int expiresIn, String environment, String ssoAttributes) {
        // remove old user if necessary
        QUser existingUser = QApplication.database.getUser();
        if (existingUser != null) {
            QApplication.database.removeQUser(existingUser);
        }

        // calculate expiry date
        Calendar calendar = Calendar.getInstance();
        // expiresIn is counted in hours here, so 24 gives an expiry of 24 hours from now.
        calendar.add(Calendar.HOUR, expiresIn);

        // store the new user
        QUser loggedInUser = new QUser(apiToken, datacenter, userID, username, accessToken, refreshToken, tokenType, calendar, environment, ssoAttributes);
        QApplication.database.storeQUser(loggedInUser);
        try {
            Crashlytics.setString("User", username);
            Crashlytics.setString("UserId", userID);
            Crashlytics.setString("Datacenter", datacenter);
        } catch (Exception e) { /** no-op **/ }
    }


    /**
     * Logs out by clearing web cookies, then wiping the database, then sending the user to a fresh
     * login.
     */
    private void logOutUser() {
        QLog.auditLog("User logging out and removing data");
        // Lollipop and later clear and flush cookies through CookieManager alone. Older versions
        // need CookieSyncManager to be created and synced around the removal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
        // Deletes all local data, including the stored responses counted in the log-out button
        // label.
        QApplication.database.removeAllData();

        this.user = null;
        // Hides the signed-in panel until a new login is completed.
        userLoggedInLayout.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(SettingsModal.this, LoginView.class);
        intent.putExtra("reauth", false);
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceID", deviceIdentifierET.getText().toString());
        // Saves at once, as onPause does, so the value is stored even before the screen is left.
        editor.commit();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Moves focus off the field so the cursor no longer sits in it.
        userLoggedInLayout.requestFocus();
        // Returns true to consume the action, so the field takes no default action.
        return true;
    }
}
