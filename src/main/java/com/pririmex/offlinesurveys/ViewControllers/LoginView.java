/*
 * Runs an in-app OAuth sign-in with PKCE: a WebView loads an authorization page built from a fresh
 * state and code challenge, and a redirect to the app's custom login scheme carries a code that is
 * exchanged for tokens on a background thread. The token reply and the ID token payload are parsed
 * back on the UI thread and returned to the caller as an activity result, or rejected during
 * reauthentication if they name another user. The fields baseUrl and codeVerifier link the steps:
 * setEnvironment picks the host and calls init, init regenerates the verifier, and the redirect
 * handler reads both.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.XMConnectRequest;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.tasks.MakeBackupTask;
import com.pririmex.offlinesurveys.util.Threading;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends AppCompatActivity implements View.OnClickListener {
    /**
     * Host for the authorization and token requests; setEnvironment replaces it, so it must be set
     * before init builds a URL.
     */
    private String baseUrl = "login.pririmex.com";
    /**
     * Written by getCodeChallenge on every init and read when the redirect arrives, so only the
     * verifier of the latest load can complete the exchange.
     */
    private String codeVerifier;
    private WebView loginView;
    /**
     * Set by either error callback and cleared by init; while true, onPageFinished leaves the
     * error panel showing instead of the WebView.
     */
    private boolean hasError;
    private LinearLayout loginViewError;
    private ProgressBar progressBar;
    private GestureDetectorCompat settingsTitleGestureListener;
    private static final String PKCE_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~";
    private SharedPreferences prefs;
    private String environment = "prod";
    /**
     * When true the close button is shown and the token result is checked against the stored user
     * before it is returned.
     */
    private boolean reauth;
    /**
     * May be null when no user is stored; the environment then defaults to production.
     */
    private QUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_view);
        user = QApplication.database.getUser();

        reauth = getIntent().getBooleanExtra("reauth", false);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(QApplication.HVN);

        // The title's touches go through a gesture detector so that a long press and a double tap
        // on it can open hidden actions.
        settingsTitleGestureListener = new GestureDetectorCompat(this, new SettingsTitleGestureListener());
        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return settingsTitleGestureListener.onTouchEvent(motionEvent);
            }
        });

        prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, MODE_PRIVATE);

        Button closeButton = (Button) findViewById(R.id.loginCloseButton);
        // Closing is only offered during reauthentication; otherwise the close button is hidden
        // and never gets a listener.
        if (!reauth) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(this);
            closeButton.setTypeface(QApplication.HVN);
        }

        Button refreshButton = (Button) findViewById(R.id.loginViewErrorRefresh);
        refreshButton.setOnClickListener(this);
        refreshButton.setTypeface(QApplication.HVN);

        ImageButton refreshIcon = (ImageButton) findViewById(R.id.refreshLoginView);
        refreshIcon.setOnClickListener(this);

        boolean initNow = true;
        // An outdated WebView only shows a dismissible notice and skips the immediate init here.
        if (!webviewIsRecent()) {
            initNow = false;
            final View notificationContainer = findViewById(R.id.webviewNotificationContainer);
            if (notificationContainer != null) {
                notificationContainer.setVisibility(View.VISIBLE);
            }

            View dismissButton = findViewById(R.id.webviewNotificationDismiss);
            if (dismissButton != null && notificationContainer != null) {
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationContainer.setVisibility(View.GONE);
                    }
                });
            }
        }

        loginViewError = (LinearLayout) findViewById(R.id.loginViewError);
        loginView = (WebView) findViewById(R.id.loginWebview);
        loginView.setWebViewClient(new LoginWebViewClient());

        progressBar = (ProgressBar) findViewById(R.id.thumbnailProgressBar);

        // Small layouts are locked to portrait; large layouts may rotate.
        if (!MainActivity.isLargeLayout) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (initNow) {
            init();
        }

        // setEnvironment always ends by calling init, so the authorization page is loaded for the
        // chosen host whether or not initNow was set.
        if (user != null) {
            setEnvironment(user.getEnvironment());
        } else {
            setEnvironment("prod");
        }
    }

    /**
     * Returns false only when a WebView package is found and its major version parses below 64; a
     * missing package, an older Android release or an unparsable version all give true.
     */
    public boolean webviewIsRecent() {
        // This bit gets the WebView version.
        PackageInfo info = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getCurrentWebViewPackage added in API 26
            info = WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getLoadedPackageInfo added in API 21
            try {
                Class<?> clazz = Class.forName("android.webkit.WebViewFactory");
                Method method = clazz.getMethod("getLoadedPackageInfo");
                info = (PackageInfo)method.invoke(null);
            } catch (Exception e) {
                QLog.printError(e);
            }
        }

        if (info != null) {
            QLog.debugLog("WebView version: " + info.versionName);
            try {
                String[] split = info.versionName.split("\\.");
                int majorVersion = Integer.parseInt(split[0]);
                int earliestVersion = 64;
                return majorVersion >= earliestVersion;
            } catch (NumberFormatException e) {
                // Something about the version format is different; assume this is ok
                return true;
            }
        }

        return true;
    }

    /**
     * Each call starts a new attempt: the loading spinner is shown, a 128-character state and a
     * new verifier and challenge are created, and the authorization page is loaded with JavaScript
     * on.
     */
    public void init() {
        showLoadingView();
        String state = LoginView.createRandomString(128, 128, PKCE_ALPHABET);
        String code = getCodeChallenge();
        String authorizationUrl = XMConnectRequest.getAuthorizationURL(baseUrl, state, code);
        loginView.getSettings().setJavaScriptEnabled(true);
        loginView.loadUrl(authorizationUrl);
        // Clearing the flag lets onPageFinished reveal the WebView again after an earlier error.
        hasError = false;
    }

    /**
     * Besides returning the challenge, this overwrites codeVerifier as a side effect; on any
     * exception it logs and returns an empty challenge.
     */
    private String getCodeChallenge() {
        try {
            // The verifier is 43 to 128 characters drawn from the unreserved alphabet, so its
            // ASCII encoding is one byte per character.
            codeVerifier = LoginView.createRandomString(43, 128, PKCE_ALPHABET);
            byte[] bytes = codeVerifier.getBytes("US-ASCII");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] digest = messageDigest.digest();
            // NO_WRAP pads with '=' but adds no line breaks. The replaceAll calls turn the
            // standard alphabet into the URL-safe one ('/' to '_', '+' to '-') and drop padding.
            // For a 32-byte SHA-256 digest that gives 43 characters.
            String codeChallenge = Base64.encodeToString(digest, Base64.NO_WRAP);
            codeChallenge = codeChallenge.replaceAll("/", "_").replaceAll("\\+", "-").replaceAll("=", "");
            return codeChallenge;
        } catch (Exception e) {
            QLog.printError(e);
        }
        return "";
    }

    /**
     * The length is uniform over minLength to maxLength inclusive: with 43 and 128, max is 86 and
     * nextInt gives 0 to 85, so len is 43 to 128; with 128 and 128, max is 1 and len is always
     * 128. If minLength exceeds maxLength, or the alphabet is empty, nextInt gets a bound below 1
     * and throws IllegalArgumentException.
     */
    public static String createRandomString(int minLength, int maxLength, String alphabet) {
        SecureRandom rand = new SecureRandom();
        StringBuilder str = new StringBuilder();
        int max = maxLength - minLength + 1;
        int len = rand.nextInt(max) + minLength;
        while (str.length() < len) {
            int nextIndex = rand.nextInt(alphabet.length());
            str.append(alphabet.charAt(nextIndex));
        }
        return str.toString();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.loginCloseButton:
                finish();
                break;
            // Both the error panel's refresh button and the refresh icon restart the whole login
            // with new PKCE values.
            case R.id.loginViewErrorRefresh:
                init();
                break;
            case R.id.refreshLoginView:
                init();
                break;
        }
    }

    class SettingsTitleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
            final String[] displayOptions = {QApplication.context.getString(R.string.Production),
                    QApplication.context.getString(R.string.Beta),
                    QApplication.context.getString(R.string.Gamma)};
            // Parallel to displayOptions: the tapped index selects the environment key, so both
            // arrays must keep the same order.
            final String[] environmentOptions = {"prod", "b1", "g1"};

            builder.setTitle(QApplication.context.getString(R.string.login_selector_title))
                    .setCancelable(true)
                    .setItems(displayOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setEnvironment(environmentOptions[which]);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Toast.makeText(LoginView.this, QApplication.context.getString(R.string.packaging_data), Toast.LENGTH_LONG).show();
            // The backup task is given the shared preferences and runs on its own after the toast
            // is shown.
            MakeBackupTask task = new MakeBackupTask(LoginView.this, prefs);
            task.execute();
            return true;
        }
    }

    /**
     * Each of these three helpers makes exactly one of the spinner, WebView and error panel
     * visible.
     */
    private void showLoadingView() {
        loginViewError.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showWebviewView() {
        loginViewError.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showErrorView() {
        loginViewError.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Any value other than b1 or g1 falls back to the production host and plain title. The client
     * IDs are switched before init, so the new authorization URL uses the new host and client.
     */
    private void setEnvironment(String env) {
        environment = env;
        TextView title = (TextView)findViewById(R.id.title);
        if (env.equals("b1")) {
            baseUrl = "b1-prv.pririmex.com";
            title.setText(QApplication.context.getString(R.string.sign_in) + " (" + QApplication.context.getString(R.string.Beta) + ")");
        } else if (env.equals("g1")) {
            baseUrl = "g1-cmh.pririmex.com";
            title.setText(QApplication.context.getString(R.string.sign_in) + " (" + QApplication.context.getString(R.string.Gamma) + ")");
        } else {
            baseUrl = "login.pririmex.com";
            title.setText(QApplication.context.getString(R.string.sign_in));
        }
        // init runs last so that baseUrl and the client IDs are already updated when the URL is
        // built.
        XMConnectRequest.setEnvClientIDs(env);
        init();
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Error callbacks run before the page reports finished, so checking the flag keeps a
            // failed load on the error panel.
            if (!hasError) {
                showWebviewView();
            }
        }

        // This is deprecated in Android 23+.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            QLog.debugLog("Login View Error. request: " + failingUrl + ", code: " + errorCode + ", description: " + description);
            // Marks the load as failed so the later onPageFinished does not show the broken page.
            hasError = true;
            showErrorView();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The request URL and error accessors exist only from API 23, so older releases skip
            // the log line but still show the error panel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                QLog.debugLog("Login View Error. request:" + request.getUrl().toString() + ", code: " + error.getErrorCode() + ", error: " + error.getDescription().toString());
            }
            hasError = true;
            showErrorView();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            // Only redirects to the app's login scheme are handled; other URLs and this one return
            // false, so the WebView keeps loading them itself.
            if (url.startsWith("pririmex-surveys://login")) {
                Uri uri = Uri.parse(url);
                final String code = uri.getQueryParameter("code");
                // A redirect without a code, for example an error reply, is left to the WebView
                // and no token request is made.
                if (code == null) return false;
                // The verifier is copied at redirect time so the background request uses the value
                // paired with this page's challenge.
                final String verifier = codeVerifier;
                // The token exchange runs off the UI thread; its reply is read back on it.
                Threading.background(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String tokenResponse = XMConnectRequest.getToken(baseUrl, code, verifier);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    parseUserTokenRequest(tokenResponse, webView);
                                }
                            });
                        } catch (APIException e) {
                            // A failed exchange is only logged; the screen stays as it is and no
                            // result is set.
                            QLog.printError(e);
                        }
                    }
                });
            }
            return false;
        }

        /**
         * Any missing required field, a malformed id_token or bad JSON throws into the outer
         * catch, which logs and leaves the activity open with no result.
         */
        private void parseUserTokenRequest(String response, WebView webView) {
            try {
                JSONObject responseObj = new JSONObject(response);
                String accessToken = responseObj.getString("access_token");
                String tokenType = responseObj.getString("token_type");
                String refreshToken = null;
                if (responseObj.has("refresh_token")) {
                    refreshToken = responseObj.getString("refresh_token");
                }
                if (refreshToken == null) {
                    // Log only the field names so no tokens end up in the log
                    QLog.debugLog("Warning: XMConnectRequest.getToken did not return a refresh_token. Response:");
                    QLog.debugLog(String.valueOf(responseObj.names()));
                }
                int expiresIn = responseObj.getInt("expires_in");
                // The id_token is three dot-separated parts and the second is the claims payload;
                // a token with fewer parts throws ArrayIndexOutOfBoundsException.
                String rawIdToken = responseObj.getString("id_token").split("\\.")[1];
                // JWT segments use unpadded URL-safe Base64.
                byte[] decodedBytes = Base64.decode(rawIdToken, Base64.URL_SAFE);
                JSONObject idToken = new JSONObject(new String(decodedBytes));
                String userId = idToken.getString("sub");
                String username = idToken.getString("preferred_username");
                // The data center claim is lowercased and used as the subdomain of the https URL
                // returned to the caller.
                String datacenter = idToken.getString("data_center").toLowerCase();
                String datacenterUrl = "https://" + datacenter + ".pririmex.com";
                String ssoAttributesString = "{}";
                // A token without sso_attributes keeps the empty object, so the merged attributes
                // then hold only the top-level claims.
                try {
                    ssoAttributesString = idToken.getJSONObject("sso_attributes").toString();
                } catch (JSONException e) {
                    QLog.printError(e);
                }
                JSONObject ssoAttributes = new JSONObject(ssoAttributesString);
                String[] ssoAttributeFields = new String[] {"name", "given_name", "family_name", "preferred_username", "email"};
                // Top-level identity claims overwrite any same-named values inside ssoAttributes.
                for (String field : ssoAttributeFields) {
                    if (idToken.has(field)) {
                        ssoAttributes.put(field, idToken.getString(field));
                    }
                }

                // During reauthentication the stored user must be present, since its ID or
                // username is compared with the new token's claims.
                if (reauth) {
                    // Compare by user ID when known, otherwise by username
                    boolean isAnonymous = user.getUserID() == null || user.getUserID().equals("");
                    // With a stored ID, only the IDs are compared; with a null or empty ID, only
                    // the usernames are, so a matching username with an empty stored ID is
                    // accepted.
                    boolean wrongUser = !isAnonymous && !user.getUserID().equals(userId) ||
                            isAnonymous && !user.getUsername().equals(username);
                    if (wrongUser) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
                        // The dialog cannot be cancelled, so its OK button is the only way out,
                        // and it restarts the login with new PKCE values.
                        builder.setMessage(QApplication.context.getString(R.string.reauthenticate_wrong_user))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        init();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("Username", username);
                intent.putExtra("UserId", userId);
                intent.putExtra("Datacenter", datacenterUrl);
                intent.putExtra("Reauth", reauth);
                intent.putExtra("AccessToken", accessToken);
                // May be null when the token reply had no refresh_token; the extra is still added.
                intent.putExtra("RefreshToken", refreshToken);
                intent.putExtra("TokenType", tokenType);
                intent.putExtra("ExpiresIn", expiresIn);
                intent.putExtra("Environment", environment);
                intent.putExtra("SSOAttributes", ssoAttributes.toString());
                // The result is set before finish so the calling activity receives these extras
                // with RESULT_OK.
                setResult(Activity.RESULT_OK, intent);

                webView.destroy();
                finish();
            } catch (Exception e) {
                QLog.printError(e);
            }
        }
    }
}
