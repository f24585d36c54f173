/*
 * Zips the backup folder on a background thread. Then, on the UI thread, it either sends the
 * backup with the stored device id or shows a toast saying the data could not be packaged.
 */
package com.pririmex.offlinesurveys.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pririmex.offlinesurveys.Models.BackupUtil;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.R;

public class MakeBackupTask extends AsyncTask<Void, Void, Boolean> {

  private Context ctx;

  private SharedPreferences prefs;

  public MakeBackupTask(Context ctx, SharedPreferences prefs) {
    this.ctx = ctx;
    this.prefs = prefs;
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    try {
      // zip the folder
      BackupUtil.zipFolder();
      return true;

    } catch (Exception e) {
      // Any failure while zipping is logged and reported as false.
      QLog.printError(e);
      return false;
    }

  }

  @Override
  protected void onPostExecute(Boolean success) {

    try {
      if (success) {

        // Falls back to the android_device string resource when no deviceID preference is stored.
        BackupUtil.sendBackup(ctx, prefs.getString("deviceID", QApplication.context.getString(R.string.android_device)));

      } else {
        Toast.makeText(ctx, QApplication.context.getString(R.string.unable_to_package_data), Toast.LENGTH_LONG).show();

      }

    } catch (ActivityNotFoundException e) {

      // Raised when no activity can handle the send; the user is told so.
      Toast.makeText(ctx, QApplication.context.getString(R.string.settings_no_email_activity), Toast.LENGTH_LONG).show();

    } catch (Exception e) {

      QLog.printError(e);
    }

  }
}
