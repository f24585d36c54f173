/*
 * Runs off the main thread to install and update a bundled web engine kept under the app's files
 * directory. It first compares the version in the packaged www/package.json with any local copy,
 * and it copies every asset listed in www/assets.list when there is no local copy or the packaged
 * one is newer. When the device is online, it checks a server manifest, then downloads, verifies,
 * unpacks and swaps in a newer engine. The result text in updateMessage and the copied-file count
 * reach MainActivity through onPostExecute.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import org.json.JSONObject;

public class UpdateManager extends AsyncTask<Void, Void, Integer> {

    private Context context;
    /**
     * Fallback text that stays in place when no branch below replaces it. It is read from
     * QApplication.context when the task object is created, so that context must already exist.
     */
    private String updateMessage = QApplication.context.getString(R.string.update_service_unavailable);
    /**
     * Static, so every instance shares one value. Each constructor call overwrites it with the
     * files directory, and doInBackground and copyFile build all their paths on it.
     */
    private static String ROOT;
    private MainActivity mainActivity;
    private String url = "https://engine-updates.example/offlinejfe";

    public UpdateManager(Context context, MainActivity mainActivity) {
        super();
        this.context = context;
        this.mainActivity = mainActivity;
        ROOT = context.getFilesDir().getAbsolutePath();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        JSONObject packageJSON = null;
        int retVal = 0;
        // getDir creates each named directory when it is missing; the returned File objects are
        // not kept.
        context.getDir("www", Context.MODE_PRIVATE);
        context.getDir("Shared", Context.MODE_PRIVATE);
        context.getDir("Surveys", Context.MODE_PRIVATE);
        try {

            // Get the packaged json, and any local copy, then compare and execute based on version differences
            JSONObject packagedJSON = new JSONObject(Utils.loadJSONFromAsset(context.getAssets().open("www/package.json")));
            FileInputStream jsonStream = null;
            boolean shouldCopy = false;
            // A missing or unreadable local package.json leaves jsonStream null and sets
            // shouldCopy, which forces a full copy of the packaged files.
            try {
                jsonStream = new FileInputStream(ROOT+"/www/package.json");
            } catch (Exception e){
                shouldCopy = true;
                QLog.debugLog("No Local copy yet.");
            }
            JSONObject localJSON = new JSONObject(Utils.loadJSONFromAsset(jsonStream));
            //Check if we should use the packaged version or the local version
            if (shouldCopy || isNewerVersion(packagedJSON.getString("version"), localJSON.getString("version"))) {
                QLog.debugLog("Packaged version is higher.");
                packageJSON = packagedJSON;
                InputStream inputStream = context.getAssets().open("www/assets.list");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                //For each of the packaged files
                while ((line = reader.readLine())!=null){
                    // Counts lines read, not successful copies, because copyFile logs its own
                    // failures and returns normally.
                    retVal++;
                    // copy it into the app's files directory
                    this.copyFile (line,context);
                }
                reader.close();
            } else {
                packageJSON = localJSON;
            }
            //check for hot update
            if (Utils.isNetworkOnline(context)){
                // The manifest must carry both version and checksum. A missing key makes getString
                // throw, and the outer catch turns that into the service-unavailable message.
                JSONObject serverJSON = new JSONObject(Utils.getDataFromUrl(url+"/PackageOfflineJFE.json"));
                QLog.debugLog("Just tried to get something from the server: " + serverJSON.getString("version") + " Local is: " + packageJSON.getString("version"));
                if (isNewerVersion(serverJSON.getString("version"),packageJSON.getString("version"))){
                    QLog.debugLog("Server version is higher.");
                    Utils.getAsset(url+"/PackageOfflineJFE.zip", ROOT+"/Package.zip");
                    String md5 = Utils.calculateMD5(ROOT+"/Package.zip");
                    if (md5.equals(serverJSON.getString("checksum"))){
                        QLog.debugLog("Checksums are the same.");
                        try {
                            Utils.unzip(ROOT+"/Package.zip", ROOT+"/");
                            Utils.deleteRecursive(new File(ROOT+"/www"));
                            File packageRoot = new File(ROOT+"/package");
                            File wwwRoot = new File(ROOT+"/www");
                            if (!packageRoot.renameTo(wwwRoot)) {
                                throw new IOException("The unzipped engine could not be moved into place");
                            }

                            //Set the in-app message to reflect success
                            updateMessage = QApplication.context.getString(R.string.survey_engine_updated_to) +  " " + serverJSON.getString("version");
                            //clear the cache and history
                            context.deleteDatabase("webview.db");
                            context.deleteDatabase("webviewCache.db");
                        } catch (Exception e) {
                            updateMessage = QApplication.context.getString(R.string.failure_to_update_survey_engine);
                        }
                    } else {
                        updateMessage = QApplication.context.getString(R.string.failure_to_update_survey_engine);
                    }
                } else {
                    updateMessage = QApplication.context.getString(R.string.survey_engine_up_to_date);
                }
            } else {
                updateMessage = QApplication.context.getString(R.string.NoInternetConnection);
            }

        } catch (Exception e) {
            // Any other exception in the outer block ends the run here with the
            // service-unavailable message. Examples are a missing asset, a network error or a
            // non-numeric version part. The returned count still reflects the files copied before
            // the failure.
            QLog.printError(e);
            Log.e("UpdateManager", "Exception", e);
            updateMessage = QApplication.context.getString(R.string.service_unavailable);
        }
        return retVal;
    }

    /**
     * AsyncTask calls this on the main thread with doInBackground's count, and
     * setupStaticVariables runs before the status message is shown.
     */
    @Override
    protected void onPostExecute(Integer result) {
        QLog.debugLog("DONE Copying " + result + " files");
        mainActivity.setupStaticVariables();
        mainActivity.showUpdateStatus(updateMessage);
    }

    /**
     * Copies one asset to the same relative path under ROOT, first creating any missing parent
     * directories, and streams it 1024 bytes at a time. Errors are only logged, so the caller
     * cannot tell a failed copy from a successful one.
     */
    private void copyFile(String filePath, Context context) {
        AssetManager assetManager = context.getAssets();

        OutputStream out = null;
        InputStream in = null;

        try {
            String newFileName = ROOT+"/" + filePath;
            File newFile = new File(newFileName);
            File dirPath = newFile.getParentFile();
            if (!dirPath.exists()) {
                if (!dirPath.mkdirs()) {
                    Log.e("UpdateManager", "Error creating parent path");
                }
            }
            in = assetManager.open(filePath);
            out = new FileOutputStream(newFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("UpdateManager", e.getMessage());
        } finally {
            // closeQuietly ignores null streams and close errors. These calls therefore cover both
            // an exception before or during copying and the streams already closed above.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

    }

    // Returns true if version1 is newer than version2, comparing dot-separated numeric parts
    private boolean isNewerVersion(String version1, String version2) {
        String[] v1Array = version1.split("[.]");
        String[] v2Array = version2.split("[.]");
        int maxIteration = 0;
        if (v1Array.length > v2Array.length){
            maxIteration = v2Array.length;
            for (int i = 0; i < maxIteration; i++){
                if (Integer.valueOf(v1Array[i]) > Integer.valueOf(v2Array[i])){
                    return true;
                } else if (Integer.valueOf(v1Array[i]) < Integer.valueOf(v2Array[i])){
                    return false;
                }
            }
            return true; // Same prefix, but version1 has more parts
        } else {
            maxIteration = v1Array.length;
            for (int i = 0; i < maxIteration; i++){
                if (Integer.valueOf(v1Array[i]) > Integer.valueOf(v2Array[i])){
                    return true;
                } else if (Integer.valueOf(v1Array[i]) < Integer.valueOf(v2Array[i])){
                    return false;
                }
            }
            return false; //This happens if there is no difference in the version numbers
        }

    }
}
