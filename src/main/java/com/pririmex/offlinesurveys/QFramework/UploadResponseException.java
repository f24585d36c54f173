/*
 * Checked exception whose message falls back to fallbackMessage whenever none, null or an empty
 * string is given.
 */
package com.pririmex.offlinesurveys.QFramework;

public class UploadResponseException extends Exception {
    static public String fallbackMessage = "generic_upload_error";

    public UploadResponseException() {
        super(fallbackMessage);
    }

    public UploadResponseException(String msg) {
        super((msg == null || msg.isEmpty()) ? fallbackMessage : msg);
    }
}
