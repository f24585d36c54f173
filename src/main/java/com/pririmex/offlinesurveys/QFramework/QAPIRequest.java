/*
 * Sends survey responses and query-string API calls to the stored user's server over OkHttp.
 * execute builds a GET URL from the user's base URL, name and token plus every Bundle entry, then
 * parses the reply as JSON with convertStreamToString. uploadResponse first uploads any attached
 * files and writes their IDs into the payload. It then posts the payload as a multipart form
 * through executePostWithRedirects, which re-sends the POST itself on redirects. After an accepted
 * post it verifies the new response ID, through QOfflineApi when the user uses an access token and
 * through execute otherwise, and on success stores the server ID and removes the local record.
 */
package com.pririmex.offlinesurveys.QFramework;

import android.os.Bundle;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;
import com.pririmex.offlinesurveys.util.UserAgentInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class QAPIRequest {

    /**
     * Returns null when no user is stored, or when the request, body read or JSON parse fails;
     * every failure is logged, never thrown.
     */
    public static JSONObject execute(Bundle askForThis) {
        QUser user = QApplication.database.getUser();
        if (user == null) return null;
        String urlString = user.baseUrl();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(urlString);

        try {
            // The username is URL-encoded so characters such as spaces or & cannot break the query
            // string.
            String encodedUser = URLEncoder.encode(user.getUsername(), "UTF-8");
            urlBuilder.append(String.format("/jfeapi/ControlPanel/api.php?Format=JSON&User=%s&Token=%s", encodedUser, user.getApiToken()));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }

        // A missing or empty Version defaults to 2.3, written into the caller's Bundle, so the
        // caller sees the added key afterwards.
        String versionString = askForThis.getString("Version");
        if (versionString == null || versionString.isEmpty()) {
            askForThis.putString("Version", "2.3");
        }

        // Values are appended without encoding, in the Bundle's key order, so they must already be
        // valid in a URL; a non-string entry gives null from getString and appends the text null.
        for (String key : askForThis.keySet()) {
            String val = askForThis.getString(key);
            //Append each parameter to the URL String
            urlBuilder.append("&");
            urlBuilder.append(key);
            urlBuilder.append("=");
            urlBuilder.append(val);
        }

        JSONObject ret = null;
        try {
            OkHttpClient client = Utils.getOkHttpTls12Client(new OkHttpClient.Builder(), 60L);
            okhttp3.Response response = client.newCall(new okhttp3.Request.Builder().url(urlBuilder.toString()).get().build()).execute();
            if (response.body() != null) {
                // The whole body is read as text and parsed as one JSON object; a non-JSON body
                // throws inside the try and the method returns null.
                String result = convertStreamToString(response.body().byteStream());
                if (result != null)
                    ret = new JSONObject(result);
            }
        } catch (Exception e) {
            QLog.printError(e);
        }
        return ret;
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" comes back as "ab"; any read or close
     * error returns null, and closing the stream is always attempted.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            QLog.printError(e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                QLog.printError(e);
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Automatic redirects are off so executePostWithRedirects can follow them itself; the client
     * also adds the user-agent interceptor and a 120 second read timeout.
     */
    private static OkHttpClient getNonRedirectingHttpClient() {
        return Utils.getOkHttpTls12Client(new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor())
                .readTimeout(120L, TimeUnit.SECONDS)
                .followRedirects(false), 120L);
    }

    /**
     * Follows 301, 302 and 307 replies that carry a Location header, taking the last Location
     * value, and stops on any other code or once four requests have been sent. The last response
     * is returned unread, so the caller must read or close its body.
     */
    public static Response executePostWithRedirects(Request request) throws IOException {
        OkHttpClient client = getNonRedirectingHttpClient();
        Response response = null;

        int numHops = 0;
        boolean getAnother = true;
        while (getAnother && numHops < 4) {
            getAnother = false;
            numHops++;
            response = client.newCall(request).execute();

            switch (response.code()) {
                case 301:
                case 302:
                case 307:
                    List<String> locations = response.headers("Location");
                    if (locations != null && locations.size() != 0) {
                        String lastLocation = locations.get(locations.size() - 1);
                        // The redirect response is closed before the re-send to release its
                        // connection.
                        response.close();
                        // newBuilder keeps the method and body, so a POST stays a POST on
                        // 301/302/307. A relative location is resolved against the request's URL.
                        request = request.newBuilder().url(response.request().url().resolve(lastLocation)).build();
                        getAnother = true;
                    }
                    break;
            }
        }
        return response;
    }

    /**
     * Returns true only when the post is accepted and verification succeeds; every other outcome
     * throws UploadResponseException or its subclass FileUploadException. Any other exception,
     * such as a missing JSON key or no stored user, is logged and replaced by a plain
     * UploadResponseException.
     */
    public static boolean uploadResponse(com.pririmex.offlinesurveys.Models.Response r) throws UploadResponseException {

        QLog.debugLog("Preparing Response for submission: " + r.getLocalResponseID());

        try {
            QUser currentUser = QApplication.database.getUser();
            String baseUrl = currentUser.baseUrl();
            // The stored bytes must decode to a JSON object holding QR, ED and SM objects;
            // getJSONObject throws for a missing one, which ends the upload with the plain
            // exception.
            JSONObject payload = new JSONObject(new String(r.getPayload()));
            String url = baseUrl + "/monolith-response/response.php?Q_PostResponse=TRUE&SurveyID=" + r.getSurveyID();
            if (r.isPreview()) {
                url += "&Preview=Survey";
            }
            MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            // The app version is added to SM before the form parts are built from it.
            payload.getJSONObject("SM").put("androidAppVersion", MainActivity.APP_VERSION);

            // if base64 upload content is present, add it to the request
            JSONObject QR = payload.getJSONObject("QR");
            JSONObject UP = payload.optJSONObject("UP");
            JSONObject UPbase64 = payload.optJSONObject("UPBase64");

            // Each UP key found as a question in QR has its file uploaded first and the returned
            // file ID written back into QR; keys with no matching question are skipped.
            if (UP != null) {
                Iterator<String> keys = UP.keys();
                while (keys.hasNext()) {
                    // each key is a question ID
                    String qid = keys.next();
                    JSONObject question = UploadFile.getQuestion(qid, QR);
                    if (question != null) {
                        String fileName = UploadFile.getFileNameForQuestion(qid, QR);
                        String fileType = UploadFile.getFileTypeForQuestion(qid, QR);
                        String fileId = UploadFile.uploadFile(UP.getString(qid), fileName, fileType,
                                baseUrl, r.getSurveyID(), currentUser);

                        if (fileId != null) {
                            UploadFile.updateFileIDForQuestion(qid, fileId, QR);
                        } else {
                            System.out.println("ROBIN: throwing file upload exception");
                            // One missing file ID stops the whole upload before the response is
                            // posted; the exception passes the UploadResponseException catch below
                            // unchanged.
                            throw new FileUploadException();
                        }
                    }
                }
            }

            if (UPbase64 != null) {
                formBuilder.addFormDataPart("UP", UPbase64.toString());
            }

            // QR is read again here, after the loop above has written the file IDs into it; QI is
            // sent only when present.
            formBuilder.addFormDataPart("QR", payload.getJSONObject("QR").toString());
            formBuilder.addFormDataPart("ED", payload.getJSONObject("ED").toString());
            formBuilder.addFormDataPart("SM", payload.getJSONObject("SM").toString());
            if (payload.optJSONObject("QI") != null) {
                formBuilder.addFormDataPart("QI", payload.optJSONObject("QI").toString());
            }

            Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
            QLog.debugLog("Submitting Response: " + r.getLocalResponseID());

            Response response = QAPIRequest.executePostWithRedirects(request);

            // string() reads the whole body and closes the response, so the body can be read only
            // this once.
            String responseBody = response.body().string();
            QLog.debugLog("Server Response " + r.getLocalResponseID() + " : " + responseBody);

            // Success looks like an "R_"-prefixed ID with more than 3 characters, with or without
            // the "_DUPLICATE" marker. Anything else is parsed as a JSON error, and a non-JSON
            // body turns into a generic exception.
            if ((responseBody.length() > 3) && (responseBody.substring(0,2).equals("R_"))) {
                // we've submitted the response, now we need to send a request to verify it

                JSONObject parsed = new JSONObject();
                // A failed token-based verify leaves parsed as an empty object, and a failed
                // execute leaves it null; both fall through to the error branches below.
                if (currentUser.useAccessToken()) {
                    try {
                        parsed = QOfflineApi.verifyMobileResponse(r.getSurveyID(), r.getLocalResponseID(), responseBody);
                    } catch (Exception e) {
                        QLog.printError(e);
                    }
                } else {
                    Bundle answersToReturn = new Bundle();
                    answersToReturn.putString("Request", "verifyMobileResponse");
                    answersToReturn.putString("SurveyID", r.getSurveyID());
                    answersToReturn.putString("MobileGUID", r.getLocalResponseID());
                    answersToReturn.putString("ResponseID", responseBody);
                    QLog.debugLog("Verifying Response: " + r.getLocalResponseID());
                    parsed = QAPIRequest.execute(answersToReturn);
                }

                QLog.debugLog("Server Response " + r.getLocalResponseID() + " : " + parsed);
                // Verified means Meta.Status is exactly Success and Result is true; only then is
                // the returned ID stored on the record and the local copy removed.
                if (parsed != null && parsed.optJSONObject("Meta") != null && "Success".equals(parsed.optJSONObject("Meta").optString("Status")) && parsed.optBoolean("Result")) {
                    r.setResponseID(responseBody);

                    QApplication.database.updateResponse(r);
                    QApplication.database.removeResponse(r.getLocalResponseID());
                    return true;
                } else if (responseBody.contains("_DUPLICATE")) {
                    QApplication.database.removeResponse(r.getLocalResponseID());
                    throw new UploadResponseException();
                } else if (parsed != null && parsed.optJSONObject("Meta") != null && !parsed.optJSONObject("Meta").optString("PririmexErrorCode").isEmpty()) {
                    throw new UploadResponseException(parsed.optJSONObject("Meta").optString("PririmexErrorCode"));
                } else {
                    throw new UploadResponseException();
                }
            } else {
                // Any body not taken as an accepted ID must be JSON; its ErrorCode, or an empty
                // string when absent, becomes the message, and a non-JSON body fails in the
                // generic catch.
                JSONObject parsed = new JSONObject(responseBody);
                String data = parsed.optString("ErrorCode");
                throw new UploadResponseException(data);
            }

        } catch (UploadResponseException e) {
            QLog.printError(e);
            throw e;
        } catch (Exception e) {
            QLog.printError(e);
            throw new UploadResponseException();
        }
    }
}
