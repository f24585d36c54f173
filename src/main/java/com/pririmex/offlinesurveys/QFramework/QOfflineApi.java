/*
 * Calls the JSON offline API at the stored user's base URL to fetch survey bundles, upload files
 * and verify responses. Each public method fills a parameter map and passes it to makeRequest.
 * makeRequest adds the user's access token, posts the map as a JSON object and returns the reply
 * text. A 401 reply triggers one token refresh through XMConnectRequest and one repeat of the
 * request; any failure other than APIException is logged and yields null.
 */
package com.pririmex.offlinesurveys.QFramework;

import android.util.Base64;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QOfflineApi is a class to handle offline api requests.
 */

public class QOfflineApi {
    /**
     * getMobileSurveyBundle - get the mobile survey bundle for a given survey ID
     *
     * @param surveyID Survey ID to get
     * @return String the response from the API
     * @throws APIException if the request fails
     */
    public static String getMobileSurveyBundle(String surveyID) throws APIException {
        // An empty compatibility content leaves the Compatibility parameter out of the request.
        return getMobileSurveyBundle(surveyID, "");
    }

    public static String getMobileSurveyBundle(String surveyID, String compatibility) throws APIException {
        Map<String, String> params = new HashMap<>();
        params.put("RequestType", "getMobileSurveyBundle");
        params.put("SurveyID", surveyID);

        // Throws NullPointerException on a null compatibility content; callers should pass "" instead.
        if (!compatibility.isEmpty()) {
            params.put("Compatibility", compatibility);
        }

        return makeRequest(params);
    }

    /**
     * Returns the server's file ID, or null when the file is empty or unreadable, the request
     * fails, or the reply lacks a Result object. When UploadFile.decodeFileData returns non-null
     * for the bytes, they are sent as their own UTF-8 text; otherwise they are Base64-encoded
     * without line breaks.
     */
    public static String uploadFile(String filepath, String filename, String surveyID) throws APIException {
        Map<String, String> params = new HashMap<>();

        byte[] rawPayload = UploadFile.readFileContents(filepath);
        if (rawPayload == null || rawPayload.length < 1) {
            return null;
        }

        String fileData;
        if (UploadFile.decodeFileData(rawPayload) == null) {
            fileData = Base64.encodeToString(rawPayload, Base64.NO_WRAP);
        } else {
            fileData = new String(rawPayload, Charset.forName("UTF-8"));
        }

        if (fileData == null) {
            return null;
        }

        params.put("RequestType", "uploadOfflineFile");
        params.put("FileContentsBase64", fileData);
        params.put("FileName", filename);
        params.put("SurveyID", surveyID);

        String result = makeRequest(params);
        QLog.debugLog("Upload file: " + filepath + ", result: " + result);
        if (result == null) {
            return null;
        }
        try {
            JSONObject jsonResult = new JSONObject(result);
            // A missing Result throws JSONException, caught below. An empty string comes back
            // when "file" is absent.
            return jsonResult.getJSONObject("Result").optString("file");
        } catch (JSONException e) {
            QLog.printError(e);
            return null;
        }
    }

    public static JSONObject verifyMobileResponse(String surveyID, String mobileGUID, String responseID) throws APIException, JSONException {
        Map<String, String> params = new HashMap<>();

        params.put("RequestType", "verifyMobileResponse");
        params.put("MobileGUID", mobileGUID);
        params.put("ResponseID", responseID);
        params.put("SurveyID", surveyID);

        String result = makeRequest(params);
        // A failed request (null result) returns null, which the caller takes as not verified.
        return result == null ? null : new JSONObject(result);
    }

    /**
     * RequestType and SurveyID are copied into the query string only when both are present, e.g.
     * offlineapi.php?RequestType=verifyMobileResponse&SurveyID=SV_1; every entry still goes into
     * the JSON body.
     */
    private static String makeRequest(Map<String, String> params, boolean retry) throws APIException {
        String ret = null;
        QUser user = QApplication.database.getUser();
        String url = String.format("%s/jfeapi/offlineapi.php", user.baseUrl());

        if (params.containsKey("RequestType") && params.containsKey("SurveyID")) {
            url += "?RequestType=" + params.get("RequestType") + "&SurveyID=" + params.get("SurveyID");
        }

        try {
            JSONObject paramsObj = new JSONObject();
            // This writes into the caller's map; the repeat call re-reads the stored user and
            // overwrites Authorization with the token it then holds.
            params.put("Authorization", user.getAccessToken());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramsObj.put(entry.getKey(), entry.getValue());
            }

            final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, paramsObj.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build();

            OkHttpClient client = Utils.getOkHttpTls12Client(new OkHttpClient.Builder(), 60L);
            Response response = client.newCall(request).execute();
            // The repeat passes retry as false, so a second 401 is parsed as an ordinary reply
            // instead of refreshing again.
            if (response.code() == 401 && retry) {
                response.close();
                XMConnectRequest.refreshToken(user);

                ret = makeRequest(params, false);
            } else {
                ret = Utils.parseURLResponse(response);
            }
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            QLog.printError(e);
        }

        return ret;
    }

    private static String makeRequest(Map<String, String> params) throws APIException {
        return makeRequest(params, true);
    }
}
