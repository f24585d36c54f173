/*
 * Response-upload failure with a fixed message, used when an attached file gets no file ID.
 */
package com.pririmex.offlinesurveys.QFramework;

public class FileUploadException extends UploadResponseException {
    public static String fallbackMessage = "FailedFileUpload";

    public FileUploadException() {
        super(fallbackMessage);
    }
}
