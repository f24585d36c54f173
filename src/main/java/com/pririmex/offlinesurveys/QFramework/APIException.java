/*
 * Checked exception for API failures; a null or empty message is replaced by the fixed fallback
 * key.
 */
package com.pririmex.offlinesurveys.QFramework;

public class APIException extends Exception {
    public static String fallbackMessage = "api_unexpected_error";

    public APIException() {
        super(fallbackMessage);
    }

    public APIException(String message) {
        super(message == null || message.isEmpty() ? fallbackMessage: message);
    }
}
