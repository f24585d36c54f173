/*
 * Downloads a survey bundle as a JSON string on a background thread. It uses the offline API when
 * the user has an access token and a built URL otherwise. API errors are turned into error JSON
 * and still reach onSurveyDownloadComplete. Only a missing connection goes to
 * onSurveyDownloadException.
 */
package com.pririmex.offlinesurveys.tasks;

import android.os.AsyncTask;

import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QOfflineApi;
import com.pririmex.offlinesurveys.services.SurveyDownloadService;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class SurveyDownloadTask extends AsyncTask<SurveyDownloadTask.Request, Void, String> {

  public static class Request {
    private android.content.Context ctx;
    private QUser user;
    private String surveyID;

    public Request(android.content.Context ctx, QUser user, String surveyID) {
      this.ctx = ctx;
      this.user = user;
      this.surveyID = surveyID;
    }
  }

  /**
   * Set only when offline; written in doInBackground and read in onPostExecute, which AsyncTask
   * runs after it.
   */
  private Exception e = null;

  private Context ctx;

  public SurveyDownloadTask(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  protected String doInBackground(Request... requests) {

    // Stays the result when the request list is empty or an UnsupportedEncodingException is thrown
    // before result is assigned.
    String defaultReturn = "{\"Meta\":{\"Status\":\"Error\"}}";
    String result = defaultReturn;

    if (requests.length == 0) return defaultReturn;

    Request req = requests[0];

    // check for connectivity
    if (Utils.isNetworkOnline(req.ctx, req.user.baseUrl())) {

      try {
        if (req.user.useAccessToken()) {
          result = QOfflineApi.getMobileSurveyBundle(req.surveyID);
        } else {
          result = Utils.getDataFromUrl(SurveyDownloadService.buildURL(req.user, req.surveyID));
        }

        result = (result == null) ? "{\"Meta\":{\"Status\":\"Error\"}, \"Error\":\"null result\"}" : result;
      }
      catch (UnsupportedEncodingException ignored) {
      } catch (APIException e) {
        // escape the message so the error stays valid JSON
        result = "{\"Meta\":{\"Status\":\"Error\"}, \"Error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }

    } else {
      e = new Exception("NoConnection");
      // The empty string is not passed on: onPostExecute sees e set and calls the exception
      // callback instead.
      return "";
    }

    return result;
  }

  @Override
  protected void onPostExecute(String surveyBundle) {
    if (e == null)
      ctx.onSurveyDownloadComplete(surveyBundle);
    else
      ctx.onSurveyDownloadException(e);
  }

  public interface Context {
    void onSurveyDownloadComplete(String data);
    void onSurveyDownloadException(Exception e);
  }
}
