package com.pririmex.offlinesurveys.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checks a downloaded survey definition against what the installed survey engine supports
 * (www/se/config/supported.json under the app's files, the same file the download sends as
 * Compatibility). run() gives "" when the engine can run the survey, else a message for the user.
 * The definition is only read.
 */
public class CompatibilityChecker {

    private final JSONObject definition;

    public CompatibilityChecker(JSONObject definition) {
        this.definition = definition;
    }

    public String run() throws Exception {
        String path = QApplication.context.getFilesDir().getAbsolutePath() + "/www/se/config/supported.json";
        // A missing or unreadable file throws rather than passing the survey.
        JSONObject supported = new JSONObject(Utils.loadJSONFromAsset(new FileInputStream(path)));
        JSONArray supportedTypes = supported.getJSONArray("QuestionTypes");
        Set<String> types = new HashSet<>();
        for (int i = 0; i < supportedTypes.length(); i++) {
            types.add(supportedTypes.getString(i));
        }

        List<String> unsupported = new ArrayList<>();
        // A definition without Questions has nothing to check and passes.
        JSONObject questions = definition.optJSONObject("Questions");
        if (questions != null) {
            Iterator<String> ids = questions.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject question = questions.optJSONObject(id);
                // A question that is not an object gets an empty type and is reported unless the
                // engine lists that type.
                String type = question == null ? "" : question.optString("QuestionType");
                if (!types.contains(type)) {
                    // Entries look like "QID4 (HeatMap)", in the order keys() gives.
                    unsupported.add(id + " (" + type + ")");
                }
            }
        }
        if (unsupported.isEmpty()) {
            return "";
        }
        return "This survey uses question types that the survey engine on this device does not support: "
                + android.text.TextUtils.join(", ", unsupported);
    }
}
