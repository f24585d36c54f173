package com.pririmex.offlinesurveys.QFramework.retrofit.requests;

/**
 * Body of PUT API/v3/surveys/{id}: {"isActive": true} activates the survey.
 */
public class UpdateSurveyRequest {
    /**
     * Gson writes this under its field name, so renaming it changes the JSON key.
     */
    public boolean isActive;

    public UpdateSurveyRequest(boolean isActive) {
        this.isActive = isActive;
    }
}
