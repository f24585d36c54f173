/*
 * Survey download failure carrying a fixed parser-error message key.
 */
package com.pririmex.offlinesurveys.QFramework;

public class SurveyParserException extends SurveyDownloadServiceException {
    public static String message = "Survey_Parser_Exception";

    public SurveyParserException() {
        super(message);
    }
}
