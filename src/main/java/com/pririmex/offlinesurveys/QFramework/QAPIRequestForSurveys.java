/*
 * Fetches the full survey list off the main thread and hands it, with a success flag and any error
 * message, to MainActivity.updateSurveys on the main thread.
 */
package com.pririmex.offlinesurveys.QFramework;

import android.os.AsyncTask;

import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.util.ArrayList;

public class QAPIRequestForSurveys extends AsyncTask<Void, Void, ArrayList<Survey>> {
    private MainActivity callerObject;

    private Exception exception;

    public QAPIRequestForSurveys(MainActivity caller) {
        super();
        this.callerObject = caller;
    }

    protected ArrayList<Survey> doInBackground(Void... params) {
        try {
            return SurveyAPI.getAllSurveys();
        } catch (Exception e) {
            QLog.printError(e);
            exception = e;
            return null;
        }
    }

    /**
     * On failure rows is null, so the activity receives null, false and the exception message.
     */
    protected void onPostExecute(ArrayList<Survey> rows) {
        if (exception == null) {
            callerObject.updateSurveys(rows, true, null);
        } else {
            callerObject.updateSurveys(rows, false, exception.getMessage());
        }
    }
}
