package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import java.util.ArrayList;

/**
 * One page of the account's surveys from GET API/v3/surveys.
 */
public class V3SurveyListResponse {
    public Result result;

    public static class Result {
        public ArrayList<SurveyResponse> elements;
        /**
         * Read through getNextPage. It stays null when the JSON has no such key.
         */
        public String nextPage;

        public String getNextPage() {
            return nextPage;
        }
    }
}
