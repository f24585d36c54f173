/*
 * Uploads a survey's stored, not-yet-uploaded responses, but only after the server confirms that
 * the survey is still active. uploadResponses reloads the cached user and loads the pending
 * responses. If there are any and the server is reachable, it marks the survey as uploading and
 * broadcasts "upload-started". A first background task fetches the survey's mobile bundle, either
 * through the access-token API or through a built URL, and its result decides whether a second
 * background task sends each non-partial response in turn. Once "upload-started" has gone out,
 * each outcome of the bundle check ends in endUpload; the static user is shared state read by the
 * first task.
 */
package com.pririmex.offlinesurveys.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QAPIRequest;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.QOfflineApi;
import com.pririmex.offlinesurveys.QFramework.UploadResponseException;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class Responses
{

    /**
     * Loaded when the class is first used and replaced by refreshUser; uploadResponses refreshes
     * it and returns early while it is null.
     */
    private static QUser user = QApplication.database.getUser();

    /**
     * Used when the user does not use an access token: only the username is URL-encoded as UTF-8,
     * and the token and survey ID are appended as they are.
     */
    private static String buildURL(String surveyID) throws UnsupportedEncodingException {
        return user.baseUrl() + "/jfeapi/ControlPanel/api.php?API_SELECT=ControlPanel&Version=2.3&Request=getMobileSurveyBundle&User=" + URLEncoder.encode(user.getUsername(), "UTF-8") + "&Token=" + user.getApiToken() + "&SurveyID=" + surveyID + "&TranslateOptions=1&Format=JSON";
    }

    public static void refreshUser()
    {
        user = QApplication.database.getUser();
    }

    public static void uploadResponses(final Survey survey, final Activity activity)
    {
        // Reloads first, so the upload works with the user stored now rather than the one cached
        // when the class loaded.
        refreshUser();
        if(user == null)
        {
            QLog.debugLog("User is null, skipping responses upload");
            return;
        }
        final String surveyID = survey.getSurveyID();
        final ArrayList<Response> responses = QApplication.database.getUnuploadedResponsesForSurvey(surveyID, false);
        // When this list is empty or the server is unreachable, nothing is broadcast and the
        // uploading flag is never set.
        if(responses.size() > 0)
        {
            if(Utils.isNetworkOnline(activity, user.baseUrl())) {
                QLog.auditLog("User uploading responses for surveyid: " + surveyID);
                // The uploading flag is cleared when the upload ends, or when none starts.
                MainActivity.setSurveyResponsesUploading(survey.getSurveyID(), true);
                // Receivers read the survey ID from the "surveyId" extra, the same key that
                // endUpload puts on "upload-complete".
                Intent intent = new Intent("upload-started");
                intent.putExtra("surveyId", survey.getSurveyID());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                new AsyncTask<Void, Void, String>()
                {
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        // This default keeps onPostExecute on its error path when the URL encoding
                        // throws and the exception is ignored below.
                        String result = "{\"Meta\":{\"Status\":\"Error\"}}";

                        try
                        {
                            if(user.useAccessToken())
                            {
                                result = QOfflineApi.getMobileSurveyBundle(surveyID);
                            }
                            else
                            {
                                result = Utils.getDataFromUrl(Responses.buildURL(surveyID));
                            }
                        }
                        catch (UnsupportedEncodingException ignored)
                        {

                        } catch (APIException e)
                        {
                            // The API failure still parses as Status "Error"; its message only
                            // shows up in the logged result.
                            result = "{\"Meta\":{\"Status\":\"Error\"}, \"Error\":\"" + e.getMessage() + "\"}";
                        }

                        // A null from either fetch is also turned into the error JSON, so
                        // onPostExecute never gets null.
                        if(result == null)
                        {
                            result = "{\"Meta\":{\"Status\":\"Error\"}}";
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String string)
                    {
                        /*   JSON   */
                        JSONObject jsonObj = null;
                        // Stays "Error" when parsing fails or "Meta" is missing, because the null
                        // from optJSONObject then throws inside the try.
                        String status = "Error";
                        try {
                            status = new JSONObject(string).optJSONObject("Meta").optString("Status");
                            jsonObj = new JSONObject(string).optJSONObject("Result");
                        } catch (Exception e) {
                            QLog.debugLog("Responses uploadedResponses json error");
                            QLog.debugLog("Result: " + string);
                            QLog.printError(e);
                        }

                        /*   Update survey   */
                        if (status.equalsIgnoreCase("Error"))
                        {
                            QLog.debugLog("Responses uploadResponses api error");
                            QLog.debugLog("Result: " + string);
                            endUpload(survey, activity);
                        }
                        else
                        {
                            try{
                            Calendar expirationCal;

                            // If "Result" was absent, jsonObj is null and this throws; so does a
                            // missing key. The catch below then ends the upload without sending
                            // any response.
                            expirationCal = Utils.convertToCal(jsonObj.getJSONObject("SurveyOptions").getString("SurveyExpirationDate"));

                            Calendar now = Calendar.getInstance();
                            // Responses are sent only when SurveyStatus is exactly "Active" and
                            // either the expiration is still in the future or its year field
                            // equals 2; otherwise the survey object is left as it is and the
                            // upload ends.
                            if ((now.before(expirationCal) || expirationCal.get(Calendar.YEAR) == 2) && jsonObj.getString("SurveyStatus").equals("Active"))
                            {
                                survey.setActive(true);
                                new AsyncTask<Void, Void, UploadResponseException>() {
                                    @Override
                                    protected UploadResponseException doInBackground(Void... params) {
                                        UploadResponseException error = null;
                                        // Responses go one at a time in list order, and partial
                                        // ones are skipped. A failure is recorded and the loop
                                        // moves on, so only the last exception is returned.
                                        for(Response r : responses)
                                        {
                                            if(!r.isPartial()) {
                                                try {
                                                    QAPIRequest.uploadResponse(r);
                                                    // Counters change only after a response uploads
                                                    // without throwing; preview responses raise the
                                                    // completed count but leave the pending count alone.
                                                    survey.setCompletedUploads(survey.getCompletedUploads() + 1);
                                                    if(!r.isPreview()) {
                                                        survey.setPendingCount(survey.getPendingCount() - 1);
                                                    }
                                                } catch (UploadResponseException e) {
                                                    error = e;
                                                }
                                            }
                                        }
                                        return error;
                                    }

                                    @Override
                                    protected void onPostExecute(UploadResponseException error) {
                                        // The counters changed on the worker thread are saved
                                        // once, after the whole loop, whether or not any upload
                                        // failed.
                                        QApplication.database.updateSurvey(survey);
                                        endUpload(survey, activity);
                                    }
                                }.execute();
                                // the inner upload sends "upload-complete" when it ends
                                return;
                            }
                        }
                        catch (Exception e)
                        {
                            QLog.printError(e);
                        }
                        // No upload started: the survey is no longer uploading.
                        endUpload(survey, activity);
                    }
                }
                }.execute();
            }
            else
            {
                QLog.debugLog("Failed to connect to "+user.baseUrl()+" to upload responses");
            }
        }
    }

    /**
     * The survey is no longer uploading: the flag is cleared and "upload-complete" is sent.
     */
    private static void endUpload(Survey survey, Activity activity)
    {
        MainActivity.setSurveyResponsesUploading(survey.getSurveyID(), false);
        Intent intent = new Intent("upload-complete");
        intent.putExtra("surveyId", survey.getSurveyID());
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
