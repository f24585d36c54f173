/*
 * Declares the v3 REST endpoints as a Retrofit interface that QRetrofitServiceV3 instantiates,
 * with paths resolved against the user's base URL. Contacts are reached either through top-level
 * mailing lists or through mailing lists nested under a directory, and surveys can be listed,
 * updated and queried for versions. Each method returns an unexecuted Call whose JSON body Gson
 * converts into the named response type.
 */
package com.pririmex.offlinesurveys.QFramework.retrofit;

import com.pririmex.offlinesurveys.Models.MailingListRC;
import com.pririmex.offlinesurveys.Models.MailingListXM;
import com.pririmex.offlinesurveys.QFramework.retrofit.requests.UpdateSurveyRequest;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactDataResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactsResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.DirectoryResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.MailingListResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyListResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyUpdateResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyVersionsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface QServiceV3 {

    @GET("API/v3/mailinglists")
    Call<MailingListResponse<MailingListRC>> getMailingLists(@Query("skipToken") String skipToken);

    @GET("API/v3/directories")
    Call<DirectoryResponse> getDirectories(@Query("skipToken") String skipToken);

    @GET("API/v3/mailinglists/{listId}/contacts")
    Call<ContactsResponse> getContacts(@Path("listId") String mailingListID, @Query("skipToken") String skipToken);

    @GET("API/v3/directories/{directoryId}/mailinglists")
    Call<MailingListResponse<MailingListXM>> getMailingListsXM(@Path("directoryId") String directoryID, @Query("skipToken") String skipToken);

    /**
     * Directory-scoped variant: both the directory ID and the mailing list ID are needed to reach
     * the contacts.
     */
    @GET("API/v3/directories/{directoryId}/mailinglists/{mailingListId}/contacts")
    Call<ContactsResponse> getContactsXM(@Path("directoryId") String directoryID, @Path("mailingListId") String mailingListID, @Query("skipToken") String skipToken);

    @GET("API/v3/directories/{directoryId}/mailinglists/{mailingListId}/contacts/{contactId}")
    Call<ContactDataResponse> getContactDataXM(@Path("directoryId") String directoryID, @Path("mailingListId") String mailingListID, @Path("contactId") String contactId);

    @GET("API/v3/surveys")
    Call<V3SurveyListResponse> getSurveys(@Query("offset") String offset);

    /**
     * The payload is serialized to JSON by the Gson converter and sent as a PUT body.
     */
    @PUT("API/v3/surveys/{surveyId}")
    Call<V3SurveyUpdateResponse> updateSurvey(@Path("surveyId") String surveyId, @Body UpdateSurveyRequest payload);

    /**
     * Versions live under survey-definitions, a different path prefix from the surveys endpoints
     * above.
     */
    @GET("API/v3/survey-definitions/{surveyId}/versions")
    Call<V3SurveyVersionsResponse> getSurveyVersions(@Path("surveyId") String surveyId);
}
