package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

/**
 * One version of a survey definition.
 */
public class SurveyVersionResponse {
    public Metadata metadata;

    public static class Metadata {
        /**
         * Gson matches this name exactly, including the capital ID.
         */
        public String versionID;
    }
}
