/*
 * Uploads survey responses one after another on a background thread, reporting each through the
 * caller's Context callbacks on the UI thread. A Progress is published per response. The task ends
 * by handing back the last upload failure, or null when none failed.
 */
package com.pririmex.offlinesurveys.tasks;

import android.os.AsyncTask;

import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.QFramework.QAPIRequest;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.UploadResponseException;

public class ResponseUploadTask extends AsyncTask<Response, ResponseUploadTask.Progress, UploadResponseException> {

    protected static class Progress {
        private boolean success;
        private boolean preview;

        public Progress(boolean success, boolean preview) {
            this.success = success;
            this.preview = preview;
        }
    }

    /**
     * The nested callback interface below, not android.content.Context.
     */
    private Context ctx;

    public ResponseUploadTask(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Uses publishProgress(Progress) in order to safely
     * notify the UI when responses are successfully uploaded
     *
     * @param params
     * @return Exception if there was an error uploading responses
     */
    @Override
    protected UploadResponseException doInBackground(Response... params) {
        UploadResponseException ex = null;

        for (Response response : params) {

            boolean success = false;

            // Partial responses are not uploaded and are reported as not successful.
            if (!response.isPartial()) {
                try {
                    QAPIRequest.uploadResponse(response);
                    success = true;
                } catch (UploadResponseException e) {
                    // A later failure overwrites an earlier one, so only the last reaches
                    // onPostExecute; every failure is still logged.
                    ex = e;
                    QLog.printError(e);
                }
            }

            publishProgress(new Progress(success, response.isPreview()));

        }

        return ex;
    }

    @Override
    protected void onPostExecute(UploadResponseException e) {
        ctx.onResponseUploadComplete(e);
    }

    @Override
    protected void onProgressUpdate(Progress... responseProgress) {
        // Progress updates may arrive batched, so each one in the array gets its own callback.
        for (Progress progress : responseProgress) {
            ctx.onResponseProcessed(progress.success, progress.preview);
        }
    }

    public interface Context {
        void onResponseUploadComplete(UploadResponseException e);

        void onResponseProcessed(boolean success, boolean preview);
    }
}
