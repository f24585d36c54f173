/*
 * Builds a Retrofit client for the v3 REST endpoints declared in QServiceV3 and hands out
 * unexecuted Call objects for the caller to execute or enqueue. Every request passes a user-agent
 * interceptor, BASIC logging and an OAuth interceptor, run in that order. The OAuth interceptor
 * reloads the user from the database for each request, attaches either a bearer-style token or an
 * API token header, and on a 401 refreshes the token through XMConnectRequest and retries once.
 * The user field is shared with that interceptor and is overwritten by it.
 */
package com.pririmex.offlinesurveys.QFramework.retrofit;

import com.pririmex.offlinesurveys.Models.MailingListRC;
import com.pririmex.offlinesurveys.Models.MailingListXM;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.XMConnectRequest;
import com.pririmex.offlinesurveys.QFramework.retrofit.requests.UpdateSurveyRequest;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactDataResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactsResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.DirectoryResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.MailingListResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyListResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyUpdateResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyVersionsResponse;
import com.pririmex.offlinesurveys.util.UserAgentInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QRetrofitServiceV3 {

    private QServiceV3 service;
    /**
     * Set from the constructor, then replaced with the database user on each intercepted request.
     */
    private QUser user;

    public QRetrofitServiceV3(QUser newUser) {
        user = newUser;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs request and response lines only, not headers, so auth headers stay out of the
        // log.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Reads may take up to 300 seconds, while connecting is limited to 60.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor())
                .readTimeout(300, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS);
        // Logging sits before the OAuth interceptor, so it sees a single entry per call even when
        // a 401 triggers a retry.
        httpBuilder.addInterceptor(logging);
        httpBuilder.addInterceptor(getOAuthInterceptor());

        OkHttpClient okHttpClient = Utils.enableTls12OnPreLollipop(httpBuilder).build();

        // Endpoint paths are relative, so user.baseUrl() must end with "/", which Retrofit
        // requires of a base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(user.baseUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(QServiceV3.class);
    }

    /**
     * These methods pass their arguments straight to QServiceV3; Retrofit omits a null query value
     * such as skipToken or offset from the URL.
     */
    public Call<MailingListResponse<MailingListRC>> getMailingLists(String skipToken) {
        return service.getMailingLists(skipToken);
    }

    public Call<DirectoryResponse> getDirectories(String skipToken) {
        return service.getDirectories(skipToken);
    }

    public Call<ContactsResponse> getContacts(String mailingListID, String skipToken) {
        return service.getContacts(mailingListID, skipToken);
    }

    public Call<MailingListResponse<MailingListXM>> getMailingListsXM(String directoryID, String skipToken) {
        return service.getMailingListsXM(directoryID, skipToken);
    }

    public Call<ContactsResponse> getContactsXM(String directoryID, String mailingListID, String skipToken) {
        return service.getContactsXM(directoryID, mailingListID, skipToken);
    }

    /**
     * Maps to getContactDataXM, the directory-scoped contact endpoint.
     */
    public Call<ContactDataResponse> getContactData(String directoryID, String mailingListID, String contactID) {
        return service.getContactDataXM(directoryID, mailingListID, contactID);
    }

    public Call<V3SurveyListResponse> getSurveys(String offset){
        return  service.getSurveys(offset);
    }

    public Call<V3SurveyUpdateResponse> updateSurvey(String surveyId, UpdateSurveyRequest payload){
        return service.updateSurvey(surveyId, payload);
    }

    public Call<V3SurveyVersionsResponse> getSurveyVersions(String surveyId){
        return service.getSurveyVersions(surveyId);
    }

    private Interceptor getOAuthInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Reloading per request picks up tokens that refreshToken has just written to the
                // database.
                user = QApplication.database.getUser();

                Request authorisedRequest = getRequestWithOAuth(originalRequest, user);
                Response response = chain.proceed(authorisedRequest);

                // On 401 the token is refreshed and the user reloaded; the first response is
                // closed before proceeding again, and a second 401 is returned unchanged.
                if (response.code() == 401) {
                    try {
                        XMConnectRequest.refreshToken(user);
                        user = QApplication.database.getUser();
                        response.close();
                        // The retry rebuilds from authorisedRequest; header() replaces the old
                        // Authorization value rather than adding a second one.
                        response = chain.proceed(getRequestWithOAuth(authorisedRequest, user));
                    } catch (APIException e) {
                        // If refreshing throws, the original 401 response is returned to the
                        // caller.
                        QLog.debugLog("Could not refresh user token");
                        QLog.printError(e);
                    }
                }

                return response;
            }
        };
    }

    /**
     * Token users get "Authorization: <type> <token>", e.g. type "Bearer" and token "abc" give
     * "Bearer abc"; all others get the X-API-TOKEN header.
     */
    private Request getRequestWithOAuth(Request originalRequest, QUser user) {
        if (user.useAccessToken()) {
            return originalRequest.newBuilder()
                    .header("Authorization", user.getTokenType() + " " + user.getAccessToken())
                    .build();
        }

        return originalRequest.newBuilder()
                .header("X-API-TOKEN", user.getApiToken())
                .build();
    }
}
