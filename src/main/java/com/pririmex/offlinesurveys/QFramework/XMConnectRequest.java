/*
 * Builds the OAuth 2 authorization-code flow with PKCE against a host's /connect endpoints.
 * getAuthorizationURL produces the browser URL carrying the state and S256 code challenge; the
 * returned code and the matching verifier go to getToken, which returns the raw token response
 * text. refreshToken trades the user's stored refresh token for new tokens and writes them and
 * their expiry to the database. All three read the static client ID pair that setEnvClientIDs
 * switches, so the environment must be set before any of them is called.
 */
package com.pririmex.offlinesurveys.QFramework;

import android.net.Uri;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;

import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class XMConnectRequest {

    /**
     * Stage and production client ID pairs; the active pair below starts at production.
     */
    private static String clientID_stage = "YOUR_STAGE_CLIENT_ID";
    private static String clientIDBase64_stage = "YOUR_STAGE_CLIENT_ID_BASE64";
    private static String clientID_prod = "YOUR_PROD_CLIENT_ID";
    private static String clientIDBase64_prod = "YOUR_PROD_CLIENT_ID_BASE64";
    private static String clientID = clientID_prod;
    private static String clientIDBase64 = clientIDBase64_prod;
    /**
     * Scopes are already joined with %20 because they are concatenated into URLs without further
     * encoding.
     */
    private static String scope = "profile%20openid%20organization%20qualtrics.platform%20sso_attributes%20read:surveys%20write:surveys%20read:mailing_lists%20read:mailing_list_contacts%20read:directories%20read:directory_contacts";

    /**
     * baseUrl is a bare host that gets the https scheme here; codeChallenge must be the S256 hash
     * of the verifier later passed to getToken.
     */
    public static String getAuthorizationURL(String baseUrl, String localState, String codeChallenge) {
        return "https://" + baseUrl + "/connect/authorize?" + "redirect_uri=" + getRedirectURL(baseUrl) + "&client_id=" + clientID + "&state=" + localState + "&code_challenge=" + codeChallenge + "&code_challenge_method=S256&scope=" + scope + "&response_type=code&response_mode=query";
    }

    public static String getToken(String baseUrl, String code, String codeVerifier) throws APIException {
        String url = "https://" + baseUrl + "/connect/token?" + "grant_type=authorization_code" + "&code=" + code + "&redirect_uri=" + getRedirectURL(baseUrl) + "&code_verifier=" + codeVerifier + "&client_id=" + clientID;
        String response = null;

        try {
            // The token endpoint receives an empty POST body, with every parameter sent in the
            // query string.
            RequestBody body = RequestBody.create(null, new byte[]{});
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            Response r = Utils.getOkHttpTls12Client(builder, 60).newCall(request).execute();
            response = Utils.parseURLResponse(r);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            QLog.printError(e);
        }
        return response;
    }

    public static boolean refreshToken(QUser user) throws APIException {
        // Here user.baseUrl() is used as given, so it must already include the scheme.
        String url = user.baseUrl() + "/connect/token?" + "grant_type=refresh_token" + "&refresh_token=" + user.getRefreshToken() + "&scope=" + scope + "&client_id=" + clientID;

        try {
            RequestBody body = RequestBody.create(null, new byte[]{});
            // The refresh call also authenticates the client with a Basic header built from the
            // Base64 client ID.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Basic " + clientIDBase64)
                    .post(body)
                    .build();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            Response r = Utils.getOkHttpTls12Client(builder, 60).newCall(request).execute();
            String response = Utils.parseURLResponse(r);

            JSONObject json = new JSONObject(response);

            String accessToken = json.getString("access_token");
            String tokenType = json.getString("token_type");
            String newRefreshToken = json.getString("refresh_token");
            int expiresIn = json.getInt("expires_in");
            // Expiry is now plus expires_in seconds: expires_in 3600 stores a time one hour after
            // the refresh, formatted by Utils.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, expiresIn);
            String expiresAt = Utils.calToFormattedString(calendar);

            // Returns true only after the new tokens are stored for this user ID; missing JSON
            // fields or network errors end in false instead.
            QApplication.database.updateUserTokenInfo(user.getUserID(), accessToken, newRefreshToken, tokenType, expiresAt, null);
            return true;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            QLog.printError(e);
        }
        return false;
    }

    /**
     * Returns the app's custom-scheme redirect URI, percent-encoded for use as a query value; it
     * is the same for every host.
     */
    private static String getRedirectURL(String baseUrl) {
        return Uri.encode("pririmex-surveys://login");
    }

    /**
     * Only "b1" and "g1" select the stage pair; any other value, null included, selects
     * production, and the choice persists for later calls.
     */
    public static void setEnvClientIDs(String environment) {
        if ("b1".equals(environment) || "g1".equals(environment)) {
            clientID = clientID_stage;
            clientIDBase64 = clientIDBase64_stage;
        } else {
            clientID = clientID_prod;
            clientIDBase64 = clientIDBase64_prod;
        }
    }
}
