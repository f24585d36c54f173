/*
 * Activates one survey through SurveyAPI on a background thread and reports the outcome to the
 * caller's Context, with null meaning success.
 */
package com.pririmex.offlinesurveys.tasks;

import android.os.AsyncTask;

import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.SurveyAPI;

public class SurveyActivateTask extends AsyncTask<SurveyActivateTask.Request, Void, Exception> {

  public static class Request {
    /**
     * Fully qualified because the nested Context interface shadows android.content.Context in this
     * class.
     */
    private android.content.Context ctx;
    private Survey survey;
    private QUser user;

    public Request(android.content.Context ctx, Survey survey, QUser user) {
      this.ctx = ctx;
      this.survey = survey;
      this.user = user;
    }
  }

  private Context ctx;

  public SurveyActivateTask(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  protected Exception doInBackground(Request... requests) {
    // Only the first request is used.
    if (requests.length == 0) return new Exception("expected a request");

    Request req = requests[0];
    // An offline device gets an Exception whose message is NoConnection, and the API is not
    // called.
    if (! Utils.isNetworkOnline(req.ctx))
      return new Exception("NoConnection");

    try {
      SurveyAPI.activateSurvey(req.survey.getSurveyID());
    } catch (Exception e) {
      QLog.printError(e);
      return e;
    }

    return null;
  }

  @Override
  protected void onPostExecute(Exception e) {
    // Runs on the UI thread with the same value doInBackground returned.
    ctx.onSurveyActivateComplete(e);
  }

  public interface Context {
    void onSurveyActivateComplete(Exception e);
  }
}
