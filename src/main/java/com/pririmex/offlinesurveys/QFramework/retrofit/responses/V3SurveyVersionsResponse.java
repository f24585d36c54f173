package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import java.util.ArrayList;

/**
 * A survey definition's versions, oldest first, from GET API/v3/survey-definitions/{id}/versions.
 */
public class V3SurveyVersionsResponse {
    public Result result;

    public static class Result {
        /**
         * Oldest first, so the latest version is the last element.
         */
        public ArrayList<SurveyVersionResponse> elements;
    }
}
