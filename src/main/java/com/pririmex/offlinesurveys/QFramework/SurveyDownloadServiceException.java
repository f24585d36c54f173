/*
 * Base checked exception for survey download failures; a null or empty message becomes the fixed
 * fallback key.
 */
package com.pririmex.offlinesurveys.QFramework;

public class SurveyDownloadServiceException extends Exception {
    public static String fallbackMessage = "Survey_Download_Service_Exception";

    public SurveyDownloadServiceException(String message) {
        super((message == null || message.isEmpty()) ? fallbackMessage : message);
    }
}
