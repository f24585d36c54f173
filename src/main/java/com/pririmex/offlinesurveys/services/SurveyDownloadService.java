/*
 * Downloads one survey's definition in the background, checks it, converts it and stores it,
 * reporting each step to the app through local broadcasts. onHandleIntent copies the request from
 * the intent extras into fields. beginService then runs the steps in order: network check, skip
 * when already stored, fetchSurveyDefinition, validateSurveyDefinition, checkSurveyCompatibility
 * and parseSurvey. Each step stops the chain by returning false or by throwing. Every step
 * broadcasts its own start, success or error action, and all broadcast helpers read the shared
 * survey and broadcastManager fields, so those must be set before any step runs.
 * SurveyDownloadStart and SurveyDownloadFinish bracket each request.
 */
package com.pririmex.offlinesurveys.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririmex.offlinesurveys.Models.CompatibilityChecker;
import com.pririmex.offlinesurveys.Models.Parser;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.QOfflineApi;
import com.pririmex.offlinesurveys.QFramework.SurveyDownloadServiceException;
import com.pririmex.offlinesurveys.QFramework.SurveyInactiveException;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SurveyDownloadService extends IntentService {

    /**
     * Each constant's value equals its name and is used as an intent action, so receivers register
     * for these strings to follow a download; changing a value breaks any filter matching it.
     */
    static public String NoInternetConnectivity = "NoInternetConnectivity";
    static public String DownloadSurveyDefinitionSuccess = "DownloadSurveyDefinitionSuccess";
    static public String DownloadSurveyDefinitionStart = "DownloadSurveyDefinitionStart";
    static public String DownloadSurveyDefinitionError = "DownloadSurveyDefinitionError";
    static public String SurveyInactive = "SurveyInactive";
    static public String SurveyIncompatible = "SurveyIncompatible";
    static public String CheckSurveyCompatibilityStart = "CheckSurveyCompatibilityStart";
    static public String CheckSurveyCompatibilitySuccess = "CheckSurveyCompatibilitySuccess";
    static public String CheckSurveyCompatibilityError = "CheckSurveyCompatibilityError";
    static public String ParseSurveyStart = "ParseSurveyStart";
    static public String ParseSurveySuccess = "ParseSurveySuccess";
    static public String ParseSurveyError = "ParseSurveyError";
    static public String SurveyDownloadStart = "SurveyDownloadStart";
    static public String SurveyDownloadFinish = "SurveyDownloadFinish";
    static public String SurveyDownloadFatal = "SurveyDownloadFatal";

    /**
     * Per-request state, overwritten at the start of every onHandleIntent call; IntentService
     * handles intents one at a time on its worker thread, so a running request is not mixed with
     * another's values.
     */
    private Survey survey;
    private QUser user;
    private String filesPath;
    private boolean forceRefresh = false;
    private LocalBroadcastManager broadcastManager;

    public SurveyDownloadService() {
        // The name given to the IntentService worker thread.
        super("Downloading Survey");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        // The survey is loaded from the database by id rather than carried in the intent, so it
        // reflects the stored downloaded flag used by the skip check in beginService.
        String surveyId = workIntent.getStringExtra("surveyId");
        survey = QApplication.database.getSurvey(surveyId);
        user = (QUser) workIntent.getSerializableExtra("user");
        filesPath = workIntent.getStringExtra("filesPath");
        // Defaults to false when the extra is absent, so such a request does not re-download a
        // definition that is already stored.
        forceRefresh = workIntent.getBooleanExtra("forceRefresh", false);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent before the try block, so an exception thrown here, such as from a null survey,
        // escapes without a Finish broadcast.
        broadcastSurveyDownloadStart();
        try {
            beginService();
        } catch(SurveyDownloadServiceException e) {
            QLog.debugLog("Survey Download Error:" + e.getMessage());
            QLog.printError(e);
        }
        catch (Exception e) {
            broadcastFatal(e);
            QLog.debugLog("Error:" + e.getMessage() );
            QLog.printError(e);
        } finally {
            // Runs after every outcome caught above, including early false returns, so listeners
            // can rely on Finish to close out the request.
            broadcastSurveyDownloadFinish();
        }
    }

    /**
     * Returns true only when parseSurvey stored a converted definition; onHandleIntent ignores the
     * result, since each outcome is already reported by broadcast.
     */
    private boolean beginService() throws Exception {

        if (!Utils.isNetworkOnline(this, user.baseUrl())) {
            broadcastNoInternetConnectivity();
            return false;
        }
        // Skips the download when the survey is flagged downloaded and its definition row exists,
        // unless forceRefresh is set; a downloaded flag with a missing definition still triggers a
        // fresh fetch.
        if (survey.isDownloaded() && QApplication.database.getDefinition(survey.getSurveyID()) != null && !forceRefresh) {
            return false;
        }
        String result = fetchSurveyDefinition();
        JSONObject surveyDefJSON;
        try {
            surveyDefJSON = validateSurveyDefinition(result);
        } catch (SurveyInactiveException e) {
            return false;
        }
        if (!checkSurveyCompatibility(surveyDefJSON)) {
            return false;
        }
        return parseSurvey(surveyDefJSON);
    }

    /**
     * Only the username is URL-encoded, e.g. a user "a b" becomes "&User=a+b"; the token and
     * survey id are appended as given. The fixed query selects the getMobileSurveyBundle request
     * with translated options in JSON format.
     */
    public static String buildURL(QUser user, String surveyID) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        url.append(user.baseUrl());
        url.append("/jfeapi/ControlPanel/api.php?API_SELECT=ControlPanel&Version=2.3&Request=getMobileSurveyBundle");
        url.append("&User=" + URLEncoder.encode(user.getUsername(), "UTF-8"));
        url.append("&Token=" + user.getApiToken());
        url.append("&SurveyID=" + surveyID);
        url.append("&TranslateOptions=1");
        url.append("&Format=JSON");
        return url.toString();
    }

    /**
     * Reads supported.json under filesPath, then parses and re-serializes it, so only well-formed
     * JSON is sent; a missing file or bad JSON yields the empty string instead of an exception.
     */
    public static String buildCompatibilityCheckContent(String filesPath) {
        String shippedSupportedJSON = "";
        FileInputStream fis;
        try {
            fis = new FileInputStream(filesPath + "/www/se/config/supported.json");
            shippedSupportedJSON = Utils.loadJSONFromAsset(fis);
            JSONObject shippedSupportedJSONObject = new JSONObject(shippedSupportedJSON);
            return shippedSupportedJSONObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String fetchSurveyDefinition() throws SurveyDownloadServiceException {
        broadcastDownloadSurveyDefinitionStart();
        String result;
        try {
            // Token-authenticated users go through QOfflineApi, others through the URL from
            // buildURL; both paths send the supported.json content with the request.
            if(user.useAccessToken()) {
                result = QOfflineApi.getMobileSurveyBundle(survey.getSurveyID(), buildCompatibilityCheckContent(filesPath));
            } else {
                result = Utils.getDataFromUrlWithJSONContent(buildURL(user, survey.getSurveyID()), buildCompatibilityCheckContent(filesPath), "Compatibility");
            }
        } catch(UnsupportedEncodingException e) {
            broadcastDownloadSurveyDefinitionError();
            throw new SurveyDownloadServiceException("Failed to fetch survey definition");
        } catch(APIException e) {
            // The API error text is mapped through getMessageFromQAPI, falling back to
            // APIException.fallbackMessage, and passed on in the errorMessage extra and the thrown
            // exception.
            String errorMessage = Utils.getMessageFromQAPI(this, e.getMessage(), APIException.fallbackMessage);
            broadcastDownloadSurveyDefinitionError(errorMessage);
            throw new SurveyDownloadServiceException(errorMessage);
        }
        // A null or empty response counts as a failure, so later steps always receive a non-empty
        // string to parse.
        if(result == null || result.equals("")) {
            broadcastDownloadSurveyDefinitionError();
            throw new SurveyDownloadServiceException("Failed to fetch survey definition");
        } else {
            broadcastDownloadSurveyDefinitionSuccess();
            return result;
        }
    }
    /**
     * Expects an object holding a Meta object with Status and a Result object with the definition.
     * A missing Meta makes optJSONObject return null and the next call throw NullPointerException,
     * which onHandleIntent reports as fatal.
     */
    private JSONObject validateSurveyDefinition(String definition) throws Exception {
        JSONObject response = new JSONObject(definition);
        String status = response.optJSONObject("Meta").optString("Status");
        JSONObject surveyDefJSON = response.optJSONObject("Result");
        if (surveyDefJSON == null) {
            broadcastDownloadSurveyDefinitionError();
            QLog.debugLog("SurveyModal getSurveyDefinition json error");
            QLog.debugLog("Result: " + definition);
            throw new SurveyDownloadServiceException("Failed to download surveyDef");
        }
        // This check comes before the Meta status test, so a SurveyStatus other than exactly
        // "Active", including an absent one, is reported as inactive even when Meta says Error.
        if (!surveyDefJSON.optString("SurveyStatus").equals("Active")) {
            broadcastSurveyInactive();
            throw new SurveyInactiveException();
        }
        // The raw Result is stored only when Meta status is not "Error" in any letter case;
        // otherwise an error is broadcast, but the Result object is still returned and the
        // remaining steps run on it.
        if (!status.equalsIgnoreCase("Error"))
        {
            QApplication.database.updateSurveyDefinition(survey.getSurveyID(), surveyDefJSON.toString());
        }
        else
        {
            QLog.debugLog("getSurveyDefinition api error");
            QLog.debugLog("Result: " + definition);
            broadcastDownloadSurveyDefinitionError();
        }
        return surveyDefJSON;
    }

    /**
     * CompatibilityChecker.run returns an empty string for a compatible definition and otherwise
     * non-empty text, which is forwarded in the compatible extra.
     */
    private boolean checkSurveyCompatibility(JSONObject surveyDefJSON) {
        broadcastCheckSurveyCompatibilityStart();
        String compatible;
        try {
            compatible = new CompatibilityChecker(surveyDefJSON).run();
        } catch(Exception e) {
            // A checker failure broadcasts an error and stops without clearing the stored
            // definition or changing the survey's valid flag.
            broadcastCheckSurveyCompatibilityError(e);
            return false;
        }
        if ("".equals(compatible)) {
            broadcastCheckSurveyCompatibilitySuccess();
            return true;
        }
        broadcastSurveyIncompatible(compatible);
        // An incompatible survey loses its stored definition and is marked invalid and saved; a
        // failure while clearing the definition is reported but does not stop the survey from
        // being marked invalid.
        try {
            QApplication.database.updateSurveyDefinition(survey.getSurveyID(), null);
        } catch(Exception e) {
            QLog.printError(e);
            broadcastCheckSurveyCompatibilityError(e);
        }
        survey.setValid(false);
        QApplication.database.updateSurvey(survey);
        return false;
    }

    private boolean parseSurvey(JSONObject surveyDefJSON) {
        broadcastParseSurveyStart();
        try {
            // The parser's output replaces the raw definition stored by validateSurveyDefinition,
            // so after success the stored row holds the converted form.
            String parsedJSON = new Parser(surveyDefJSON).run();
            QApplication.database.updateSurveyDefinition(survey.getSurveyID(), parsedJSON);
            // The current time is formatted as year-month-day hours:minutes:seconds in US locale
            // and handed to convertToCal as text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            survey.setLastRefreshed(Utils.convertToCal(dateFormat.format(date)));
            // VersionID is optional; when it is absent the survey keeps its previous version id.
            if (surveyDefJSON.has("VersionID")) {
                survey.setVersionID(surveyDefJSON.get("VersionID").toString());
            }
            survey.setDownloaded(true);
            survey.setValid(true);
            QApplication.database.updateSurvey(survey);
            broadcastParseSurveySuccess();
            return true;
        } catch (Exception e) {
            try {
                // Clearing the definition on any failure means a later request fails the
                // getDefinition check in beginService and fetches again rather than skipping.
                QApplication.database.updateSurveyDefinition(survey.getSurveyID(), null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            QLog.printError(e);
            broadcastParseSurveyError(e);
            return false;
        }
    }

    /**
     * Helpers send only through the local broadcast manager, so receivers must register with
     * LocalBroadcastManager; most carry just the surveyId extra.
     */
    private void broadcastNoInternetConnectivity() {
        Intent intent = new Intent(NoInternetConnectivity);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadSurveyDefinitionStart() {
        Intent intent = new Intent(DownloadSurveyDefinitionStart);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadSurveyDefinitionSuccess() {
        Intent intent = new Intent(DownloadSurveyDefinitionSuccess);
        // The success broadcasts for definition download and parsing carry the whole survey object
        // under "survey" instead of its id.
        intent.putExtra("survey", survey);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadSurveyDefinitionError() {
        Intent intent = new Intent(DownloadSurveyDefinitionError);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadSurveyDefinitionError(String errorMessage) {
        Intent intent = new Intent(DownloadSurveyDefinitionError);
        intent.putExtra("surveyId", survey.getSurveyID());
        intent.putExtra("errorMessage", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSurveyInactive() {
        Intent intent = new Intent(SurveyInactive);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSurveyIncompatible(String compatible) {
        Intent intent = new Intent(SurveyIncompatible);
        intent.putExtra("survey", survey);
        intent.putExtra("compatible", compatible);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCheckSurveyCompatibilityStart() {
        Intent intent = new Intent(CheckSurveyCompatibilityStart);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCheckSurveyCompatibilitySuccess() {
        Intent intent = new Intent(CheckSurveyCompatibilitySuccess);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the exception message and its stack trace array; the message extra
     * may be null when the exception has none.
     */
    private void broadcastCheckSurveyCompatibilityError(Exception e) {
        Intent intent = new Intent(CheckSurveyCompatibilityError);
        intent.putExtra("surveyId", survey.getSurveyID());
        intent.putExtra("exception", e.getMessage());
        intent.putExtra("stackTrace", e.getStackTrace());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastParseSurveyStart() {
        Intent intent = new Intent(ParseSurveyStart);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastParseSurveySuccess() {
        Intent intent = new Intent(ParseSurveySuccess);
        intent.putExtra("survey", survey);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastParseSurveyError(Exception e) {
        Intent intent = new Intent(ParseSurveyError);
        intent.putExtra("surveyId", survey.getSurveyID());
        intent.putExtra("exception", e.getMessage());
        intent.putExtra("stackTrace", e.getStackTrace());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSurveyDownloadFinish() {
        Intent intent = new Intent(SurveyDownloadFinish);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSurveyDownloadStart() {
        Intent intent = new Intent(SurveyDownloadStart);
        intent.putExtra("surveyId", survey.getSurveyID());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for exceptions other than SurveyDownloadServiceException that reach
     * onHandleIntent.
     */
    private void broadcastFatal(Exception e) {
        Intent intent = new Intent(SurveyDownloadFatal);
        intent.putExtra("surveyId", survey.getSurveyID());
        intent.putExtra("exception", e.getMessage());
        intent.putExtra("stackTrace", e.getStackTrace());
        broadcastManager.sendBroadcast(intent);
    }

}
