/*
 * Checked survey-update failure; a null or empty message becomes the fixed fallback key.
 */
package com.pririmex.offlinesurveys.QFramework;

public class UpdateSurveyException extends Exception {
    public static String fallbackMessage = "main_activity_update_failure";

    public UpdateSurveyException(String message) {
        super((message == null || message.isEmpty()) ? fallbackMessage: message);
    }
}
