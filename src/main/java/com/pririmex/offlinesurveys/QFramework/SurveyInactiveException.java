/*
 * Survey download failure with its own fixed message, for an inactive survey.
 */
package com.pririmex.offlinesurveys.QFramework;

public class SurveyInactiveException extends SurveyDownloadServiceException {
    public static String message = "Survey_Inactive_Exception";

    public SurveyInactiveException() {
        super(message);
    }
}
