/*
 * Serializable record of a signed-in account, holding an API token, a data center URL, access and
 * refresh tokens, an optional PIN and SSO attributes that are checked to be valid JSON. It also
 * works out the account's ContactType by probing the API through a lazily built Retrofit service.
 * That service is transient, so it is rebuilt after deserialization. The contact type starts as
 * UNKNOWN and is resolved by updateAndGetContactType. The probe makes synchronous network calls
 * that block the calling thread.
 */
package com.pririmex.offlinesurveys.Models;

import android.util.Log;

import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.retrofit.QRetrofitServiceV3;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.DirectoryResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.MailingListResponse;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class QUser implements Serializable {

    public enum ContactType {
        RC,
        XM,
        UNKNOWN
    }

    /**
     * The number of extra probe rounds allowed when no lists or directories are found, so at most
     * six rounds run in all.
     */
    private final int retryCount = 5;
    private transient QRetrofitServiceV3 service = null;
    private String apiToken;
    private String datacenterURL;
    private String userID;
    private String username;
    private ContactType contactType;
    private String pin;

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String environment;
    private Calendar tokenExpiration;

    private String ssoAttributes = "{}";

    public QUser() {}

    /**
     * The base constructor: the contact type starts as UNKNOWN and the pin as null, and
     * ssoAttributes goes through setSSOAttributes, so invalid JSON becomes "{}".
     */
    public QUser(String apiToken, String dataCenter, String userID, String username,
                 String accessToken, String refreshToken, String tokenType, Calendar tokenExpiration,
                 String environment, String ssoAttributes) {
        this.apiToken = apiToken;
        this.datacenterURL = dataCenter;
        this.userID = userID;
        this.username = username;
        this.contactType = ContactType.UNKNOWN;
        this.pin = null;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.tokenExpiration = tokenExpiration;
        this.environment = environment;

        setSSOAttributes(ssoAttributes);
    }

    public QUser(String apiToken, String dataCenter, String userID, String username, String contactType,
                 String accessToken, String refreshToken, String tokenType, Calendar tokenExpiration,
                 String environment, String ssoAttributes) {
        this(apiToken, dataCenter, userID, username, accessToken, refreshToken, tokenType, tokenExpiration,
                environment, ssoAttributes);
        // A non-null string must exactly name a constant such as "XM"; anything else makes valueOf
        // throw IllegalArgumentException.
        if (contactType == null) this.contactType = ContactType.UNKNOWN;
        else this.contactType = ContactType.valueOf(contactType);
    }

    public QUser(String apiToken, String dataCenter, String userID, String username, String contactType, String pin,
                 String accessToken, String refreshToken, String tokenType, Calendar tokenExpiration,
                 String environment, String ssoAttributes) {
        this(apiToken, dataCenter, userID, username, contactType, accessToken, refreshToken, tokenType, tokenExpiration,
                environment, ssoAttributes);
        this.pin = pin;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getDatacenterURL() {
        return datacenterURL;
    }

    /**
     * datacenterURL must be non-empty. MainActivity.protocol is prefixed only when "http" appears
     * nowhere in it, and one trailing slash is dropped: "dc1.host/" becomes protocol + "dc1.host".
     */
    public String baseUrl() {
        String url = datacenterURL;
        if(url.indexOf("http") == -1) {
            url = MainActivity.protocol + url;
        }
        if(url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public void setDatacenterURL(String datacenterURL) {
        this.datacenterURL = datacenterURL;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Created on first use; since the field is transient, it is null again after deserialization
     * and gets rebuilt here.
     */
    private QRetrofitServiceV3 getService() {
        if (service == null) {
            service = new QRetrofitServiceV3(this);
        }
        return service;
    }

    private void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    /**
     * The probe first fetches mailing lists. If that succeeds with at least one list, it reads
     * that list's contacts and picks RC on success or XM on failure. Otherwise it fetches
     * directories and picks XM if any exist, else UNKNOWN, then retries at once with one fewer
     * retry left. An IOException ends the probe and leaves the current type as it is.
     */
    private void updateContactType(int remainingRetries) {
        QRetrofitServiceV3 service = getService();
        try {
            Call<MailingListResponse<MailingListRC>> mailingListsCall = service.getMailingLists(null);
            Response<MailingListResponse<MailingListRC>> mailingListsResponse = mailingListsCall.execute();
            if (mailingListsResponse.isSuccessful() && mailingListsResponse.body().result.elements.size() != 0) {
                Call<?> contactsCall = service.getContacts(mailingListsResponse.body().result.elements.get(0).id, null);
                Response<?> contactsResponse = contactsCall.execute();
                if (contactsResponse.isSuccessful()) {
                    setContactType(ContactType.RC);
                } else {
                    setContactType(ContactType.XM);
                }
            } else {
                Call<DirectoryResponse> directoriesCall = service.getDirectories(null);
                Response<DirectoryResponse> directoriesResponse = directoriesCall.execute();
                if (directoriesResponse.isSuccessful() && directoriesResponse.body().result.elements.size() != 0) {
                    setContactType(ContactType.XM);
                } else {
                    setContactType(ContactType.UNKNOWN);
                    if (remainingRetries > 0) {
                        // Counts up from 1: with retryCount 5, remainingRetries 5 logs attempt 1
                        // and remainingRetries 1 logs attempt 5.
                        Log.i("Retry attempt", String.valueOf(retryCount - remainingRetries + 1));
                        updateContactType(remainingRetries - 1);
                    }
                }
            }
        } catch (IOException e) {
            Log.d("QUser updateContactType", e.getMessage());
        }
    }

    public ContactType getContactType() {
        return contactType;
    }

    /**
     * Probes only while the type is UNKNOWN, so a resolved RC or XM is never checked again; the
     * result can still be UNKNOWN after all retries.
     */
    public ContactType updateAndGetContactType() {
        if (contactType == ContactType.UNKNOWN) updateContactType(retryCount);
        return contactType;
    }

    public String getPin() {
        return pin;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * True for any non-null, non-empty access token.
     */
    public boolean useAccessToken () {
        return this.accessToken != null && !this.accessToken.equals("");
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getTokenType() {
        return this.tokenType;
    }

    public Calendar getTokenExpiration() {
        return this.tokenExpiration;
    }

    public String getEnvironment() {
        // A null environment reads as "prod".
        return this.environment == null ? "prod" : this.environment;
    }

    public String getSSOAttributes() {
        return ssoAttributes;
    }

    /**
     * Null becomes "{}". The string is parsed only to check it and is stored as given, or replaced
     * by "{}" when parsing fails.
     */
    public void setSSOAttributes(String sso) {
        if (sso == null) {
            sso = "{}";
        }

        try {
            new JSONObject(sso); // Ensure it's a valid JSON object
            this.ssoAttributes = sso;
        }
        catch (JSONException e) {
            QLog.debugLog("SSO attributes is not a valid JSON object and will be ignored: " + sso);
            QLog.printError(e);
            this.ssoAttributes = "{}";
        }
    }

    /**
     * Compares identity and credential fields, including contact type and PIN; the tokens,
     * environment and SSO attributes take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof QUser) {
            QUser other = (QUser)o;
            if (Objects.equals(this.getUserID(), other.getUserID()) &&
                    Objects.equals(this.getApiToken(), other.getApiToken()) &&
                    Objects.equals(this.getContactType(), other.getContactType()) &&
                    Objects.equals(this.getDatacenterURL(), other.getDatacenterURL()) &&
                    Objects.equals(this.getUsername(), other.getUsername()) &&
                    Objects.equals(this.getPin(), other.getPin())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "QUser{\n" +
                "apiToken='" + apiToken + "'\n" +
                ", datacenterURL='" + datacenterURL + "'\n" +
                ", userID='" + userID + "'\n" +
                ", username='" + username + "'\n" +
                '}';
    }
}
