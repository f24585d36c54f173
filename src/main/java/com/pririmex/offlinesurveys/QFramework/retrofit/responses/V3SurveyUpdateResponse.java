package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

/**
 * Answer to PUT API/v3/surveys/{id}; the app does not read its contents.
 */
public class V3SurveyUpdateResponse {
}
