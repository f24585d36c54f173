/*
 * Reads and changes surveys through a Retrofit service built from the stored user and cached in
 * static fields. getService rebuilds that service when it is unset or the stored user's base URL
 * differs from the one it was built with. getAllSurveys follows the list endpoint page by page,
 * taking the offset from each next-page link until none is left, and maps every element to a
 * Survey. activateSurvey and getSurveyVersions each make a single call through the same service.
 */
package com.pririmex.offlinesurveys.QFramework;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.retrofit.QRetrofitServiceV3;
import com.pririmex.offlinesurveys.QFramework.retrofit.requests.UpdateSurveyRequest;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.SurveyResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.SurveyVersionResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyListResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.V3SurveyVersionsResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * SurveyAPI.java holds shared methods for survey API requests
 */

public final class SurveyAPI {
    /**
     * Cached, and rebuilt when the stored user's base URL changes, as when another user signs in.
     */
    static private QRetrofitServiceV3 service;
    static private String serviceBaseUrl;

    /**
     * Both fields are set together, so the base URL check in getService matches the service it
     * returns.
     */
    private static void loadService() {
        QUser user = QApplication.database.getUser();
        service = new QRetrofitServiceV3(user);
        serviceBaseUrl = user.baseUrl();
    }

    public static QRetrofitServiceV3 getService() {
        if (service == null || !QApplication.database.getUser().baseUrl().equals(serviceBaseUrl)) {
            loadService();
        }

        return service;
    }

    /**
     * The first page is requested with a null offset. Example: a next-page link carrying
     * offset=100 makes the next request ask for offset 100, and the loop ends once
     * parseURLParameter returns null.
     */
    public static ArrayList<Survey> getAllSurveys() throws IOException, URISyntaxException {
        ArrayList<Survey> surveys = new ArrayList<>();

        String nextPage = null;
        do {
            Response<V3SurveyListResponse> response = getService().getSurveys(nextPage).execute();
            // Any unsuccessful page fails the whole fetch, so no partial list is taken as complete.
            if (response.isSuccessful()) {
                V3SurveyListResponse data = response.body();
                nextPage = Utils.parseURLParameter(data.result.getNextPage(), "offset");

                for (int i = 0; i < data.result.elements.size(); i++) {
                    SurveyResponse res = data.result.elements.get(i);

                    Survey s = new Survey();
                    s.setSurveyID(res.getId());
                    s.setName(res.getName());
                    s.setOwner(res.getOwnerId());
                    // The last-modified time is filled from the creation date the API reports.
                    s.setLastModified(Utils.iso8601ToCal(res.getCreationDate()));
                    s.setActive(res.getIsActive());
                    surveys.add(s);
                }
            } else {
                throw new IOException("Survey list request failed: " + response.code());
            }
        } while (nextPage != null);

        return surveys;
    }

    /**
     * Marks the survey active; a refused call or an IO error is logged and rethrown as
     * APIException with the fallback message, since null is passed.
     */
    public static void activateSurvey(String id) throws APIException {
        UpdateSurveyRequest req = new UpdateSurveyRequest(true);
        try {
            // A non-2xx HTTP response fails like an IO failure.
            if (!getService().updateSurvey(id, req).execute().isSuccessful()) {
                throw new IOException("Survey activation refused");
            }
        } catch (IOException e) {
            QLog.printError(e);
            throw new APIException(null);
        }
    }

    /**
     * Returns version IDs in the order the API lists them; a refused call or an IO error gives an
     * empty list, so callers cannot tell a failure from a survey with no versions.
     */
    public static ArrayList<String> getSurveyVersions(String surveyID) {
        ArrayList<String> versions = new ArrayList<>();
        try {
            Response<V3SurveyVersionsResponse> response = getService().getSurveyVersions(surveyID).execute();
            if (response.isSuccessful()) {
                V3SurveyVersionsResponse versionsResponse = response.body();
                for (int i = 0; i < versionsResponse.result.elements.size(); i++) {
                    SurveyVersionResponse version = versionsResponse.result.elements.get(i);
                    versions.add(version.metadata.versionID);
                }
            }
        } catch (IOException e) {
            QLog.printError(e);
        }

        return versions;
    }
}
