/*
 * Turns a survey definition JSON into a base64 data URI after downloading its skin and asset files
 * under the app's Surveys/<SurveyID> directory. run works in a fixed order. First it stores the
 * PartialData option in shared preferences. Then, for each skin entry, it downloads the URLs in
 * its IdMap in parallel, puts the local paths into the contents, writes the result to a file,
 * records that file's path in SurveyOptions, and finally drops WebAssets from the definition.
 * After that, the survey assets are downloaded and their local paths are substituted into the
 * serialized survey string. One eight-thread executor serves all downloads and is shut down at the
 * end of run.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.SurveyParserException;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    /**
     * Absolute path of the app's internal files directory, read once when the class loads, so
     * QApplication.context must already be set by then.
     */
    private static String ROOT = QApplication.context.getFilesDir().getAbsolutePath();

    private SharedPreferences prefs;

    private String surveyID;
    private JSONObject surveyDefinition;
    private String surveyString;
    private JSONObject webAssets;

    private ExecutorService executor;

    /**
     * Records the survey id as a Crashlytics key, ignoring any failure, and caches the serialized
     * definition that later steps rewrite.
     */
    public Parser(JSONObject definition) {
        surveyID = definition.optString("SurveyID");

        try {
            Crashlytics.setString(QApplication.context.getString(R.string.most_recent_survey_downloaded), surveyID);
        }catch(Exception e){
        }
        surveyDefinition = definition;
        surveyString = surveyDefinition.toString();
        executor = Executors.newFixedThreadPool(8);
    }

    /**
     * The survey id must resolve to a directory strictly inside Surveys: an id such as "../x"
     * leaves it, and an empty id resolves to Surveys itself, so both are rejected.
     */
    public String run() throws SurveyParserException{
        if (surveyDefinition == null) throw new SurveyParserException();
        if (!isWithin(new File(ROOT, "Surveys"), new File(ROOT + "/Surveys/" + surveyID))) {
            throw new SurveyParserException();
        }
        // The && short-circuits, so skin processing runs only after the options step; it yields
        // false only when WebAssets has no Skin object.
        boolean success = processSurveyOptions() && processSkin();
        if (!success) throw new SurveyParserException();
        // Its result is ignored, so asset download failures are only logged and the data URI is
        // still returned.
        processWebAssets();
        executor.shutdown();
        try {
            // The bytes are UTF-8 and NO_WRAP keeps the base64 free of line breaks, so the URI is
            // one line.
            return "data:application/json;base64," + Base64.encodeToString(surveyString.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ex) {
            throw new SurveyParserException();
        }
    }

    private Boolean processSurveyOptions() {
        JSONObject surveyOptions = surveyDefinition.optJSONObject("SurveyOptions");
        prefs = QApplication.context.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
        // Only the exact value "No" turns partial data off; any other or missing value turns it
        // on, stored under the key surveyID + "PartialData".
        if (surveyOptions.optString("PartialData").equals("No")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(surveyID + "PartialData", false);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(surveyID + "PartialData", true);
            editor.commit();
        }
        return true;
    }


    /**
     * webAssets is kept for processWebAssets, which runs afterwards. Each of the six skin keys is
     * handled on its own and its result is ignored, so a missing key only blanks its path option.
     * WebAssets is then removed and the string regenerated so that the paths written into
     * SurveyOptions appear in the output.
     */
    private Boolean processSkin(){
        webAssets = surveyDefinition.optJSONObject("WebAssets");
        JSONObject skin = webAssets.optJSONObject("Skin");
        if (skin == null) return false;
        processIndividualSkinKey("BaseStylesCSS", ".css", "BaseStylesPath", skin);
        processIndividualSkinKey("MobileStylesCSS", ".css", "MobileStylesPath", skin);
        processIndividualSkinKey("SkinStylesCSS", ".css", "SkinStylesPath", skin);
        processIndividualSkinKey("SkinHTML", ".html", "SkinHTMLPath", skin);
        processIndividualSkinKey("mobileJavascript", ".js", "MobileJavascriptPath", skin);
        processIndividualSkinKey("RTLStylesCSS", ".css", "RTLStylesPath", skin);
        surveyDefinition.remove("WebAssets");
        surveyString = surveyDefinition.toString();
        return true;
    }

    /**
     * Returns false and stores an empty path when the key or its Contents is missing; otherwise it
     * writes the rewritten contents to Surveys/<id>/<skinKey><suffix>.
     */
    private Boolean processIndividualSkinKey(String skinKey, String localSuffix, String skinPathKey,
                                             JSONObject skin) {
        JSONObject surveyOptions = surveyDefinition.optJSONObject("SurveyOptions");
        JSONObject skinKeyObject = skin.optJSONObject(skinKey);

        if (skinKeyObject == null) {
            saveOptionsKeyValue(surveyOptions, skinPathKey, "");
            return false;
        }

        String skinContents = skinKeyObject.optString("Contents");

        if (skinContents == null) {
            saveOptionsKeyValue(surveyOptions, skinPathKey, "");
            return false;
        }

        JSONObject assetIdMap = skinKeyObject.optJSONObject("IdMap");

        final Set<Callable<Void>> tasks = new HashSet<Callable<Void>>();
        // Synchronized because the download tasks write into it from pool threads.
        final Map<String, String> replacementMap = Collections.synchronizedMap(new HashMap<String, String>());

        if (assetIdMap != null && assetIdMap.length() > 0) {
            Iterator<String> keys = assetIdMap.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String fullURL = assetIdMap.optString(key);

                if (fullURL == null) {
                    continue;
                }

                final String fileLocalPath = getPathFromAbsoluteURL(fullURL);
                final String localAssetURI = ROOT + "/Surveys/" + surveyID + "/" + fileLocalPath;

                // Skips any URL whose resolved path would leave the survey directory, such as one
                // containing "..".
                if (!isWithin(new File(ROOT + "/Surveys/" + surveyID), new File(localAssetURI))) {
                    continue;
                }

                Callable<Void> task = new Callable<Void>() {
                    @Override
                    public Void call() {
                        String localURI = Utils.getAsset(fullURL, localAssetURI);
                        // The local path is wrapped in double quotes; replaceFromMap strips them
                        // again when the key already sits between quotes in the contents.
                        replacementMap.put(key, "\"" + localURI + "\"");
                        return null;
                    }
                };
                tasks.add(task);
            }
        }

        try {
            // invokeAll blocks until every download finishes; with no tasks it returns at once and
            // the contents are saved unchanged.
            executor.invokeAll(tasks);
            String updatedContents = replaceFromMap(skinContents, replacementMap);
            String fileName = skinKey + localSuffix;
            String directory = "Surveys/" + surveyID;
            // saveData returns an empty string if the directory cannot be created, and that empty
            // path is what gets recorded.
            String generatedLocalFile = saveData(updatedContents, fileName, directory);
            saveOptionsKeyValue(surveyOptions, skinPathKey, generatedLocalFile);
        } catch (Exception e) {
            QLog.printError(e);
            return false;
        }
        return true;
    }

    /**
     * Unlike skin files, survey assets are stored flat by file name, so URLs with the same last
     * segment share one local path, and values are inserted without added quotes.
     */
    private boolean processWebAssets() {
        if (webAssets == null) return false;
        JSONObject surveyAssets = webAssets.optJSONObject("Survey");
        JSONObject assetIdMap = surveyAssets != null ? surveyAssets.optJSONObject("IdMap") : null;

        if (assetIdMap == null) return false;
        final Set<Callable<Void>> tasks = new HashSet<Callable<Void>>();
        final Map<String, String> replacementMap = Collections.synchronizedMap(new HashMap<String, String>());

        if (assetIdMap != null && assetIdMap.length() > 0) {
            Iterator<String> iter = assetIdMap.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                final String fullURL = assetIdMap.optString(key);

                if (fullURL == null) {
                    continue;
                }

                final String assetURL = getPathFromAbsoluteURL(fullURL);
                final String fileName = getFileNameFromURL(assetURL);
                final String localAssetURI = ROOT + "/Surveys/" + surveyID + "/" + fileName;

                if (!isWithin(new File(ROOT + "/Surveys/" + surveyID), new File(localAssetURI))) {
                    continue;
                }

                Callable<Void> task = new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        replacementMap.put(key, Utils.getAsset(fullURL, localAssetURI));
                        return null;
                    }
                };
                tasks.add(task);
            }
        }
        try {
            executor.invokeAll(tasks);
            // Rewrites the serialized survey, which no longer contains WebAssets after
            // processSkin.
            surveyString = replaceFromMap(surveyString, replacementMap);
        } catch (Exception e) {
            QLog.printError(e);
            return false;
        }
        return true;
    }

    private final static Set<Character> QUOTE_CHARS = new HashSet<Character>(Arrays.asList(new Character[]{'\'','"'}));

    /**
     * Replaces only the first occurrence of each key. If a quote character sits on both sides of
     * the key, one leading and one trailing quote are stripped from the value so quotes are not
     * doubled: with content src="K" and value "/p/a.png", the result is src="/p/a.png".
     */
    private static String replaceFromMap(final String content, Map<String, String> replacementMap) {
        StringBuilder sb = new StringBuilder(content);
        for (Map.Entry<String, String> entry : replacementMap.entrySet() ) {
            final String key = entry.getKey();
            String value = entry.getValue();
            final int index = sb.indexOf(key, 0);
            if (index > -1) {
                final int nextIndex = index + key.length();
                if (index > 0 && nextIndex < sb.length() &&
                        QUOTE_CHARS.contains(sb.charAt(index - 1)) &&
                        QUOTE_CHARS.contains(sb.charAt(nextIndex)))
                {
                    value = value.replaceAll("^[\"']|[\"']$", "");
                }
                sb.replace(index, nextIndex, value);
            }
        }
        return sb.toString();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * means the base itself and siblings such as Surveys2 do not count as inside. Any I/O error
     * counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none:
     * "host/a/b.png" gives "b.png".
     */
    private String getFileNameFromURL(String url){
        int index = url.lastIndexOf('/');
        int length = url.length();
        return url.substring(index+1,length);
    }

    private Boolean saveOptionsKeyValue(JSONObject surveyOptions, String key, String value){
        try {
            surveyOptions.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Writes the data plus a trailing newline to ROOT/directory/fileName, creating parent
     * directories first. A write failure is only logged and the path is still returned. Question
     * marks become %3F in the returned path but not in the file name on disk.
     */
    private String saveData(String data, String fileName, String directory) {

        String filePath = ROOT + "/" + directory + "/" + fileName;
        File directoryFile = new File(filePath).getParentFile();
        if(!directoryFile.exists() && !directoryFile.mkdirs() ){
            QLog.debugLog("savedata error");
            return "";
        }
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(filePath);
            printWriter.println(data);

        } catch(FileNotFoundException e) {
            QLog.printError(e);
        }finally{
            if (printWriter != null)
                printWriter.close();
        }
        filePath = filePath.replace("?", "%3F");

        return filePath;
    }

    private String getPathFromAbsoluteURL(String url) {
        url = url.replace("\\","");

        try {
            URL requestUrl = new URL(url);
            url = requestUrl.toExternalForm();
            if(url.startsWith("http") && url.contains("://")) {
                // The search starts at index 4, so it finds "//" at 5 for http and at 6 for https.
                final int startIdx = url.indexOf("//", 4); // skip http/https
                url = url.substring(startIdx + 2);
            }
        } catch (MalformedURLException e) {
            QLog.printError(e);
        }

        return url;
    }

}
