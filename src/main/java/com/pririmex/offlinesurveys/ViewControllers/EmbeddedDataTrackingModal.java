/*
 * An activity that counts how many stored responses of one survey carry each value of one embedded
 * data key. All responses are loaded once in onCreate. The key is read from shared preferences,
 * first per survey, then a global key, then empty. Each edit of the keyword field saves it for the
 * survey and rebuilds the counts. The counts are shown as name and count rows through
 * StatsAdapter.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedDataTrackingModal extends AppCompatActivity {
    private static final String TAG = EmbeddedDataTrackingModal.class.getSimpleName();

    String surveyID;
    RecyclerView recyclerView;
    EditText keyword;

    ArrayList<Response> responses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.embedded_data_tracking_modal);
        ButterKnife.bind(this);
        surveyID = getIntent().getStringExtra("SurveyID");
        // Loaded only here, so responses stored while the screen is open are not counted until it
        // is reopened.
        responses = QApplication.database.getAllResponsesForSurvey(surveyID);

        // For survey "S1" the per-survey key is "keyword_S1"; only when that key is absent does
        // "keyword_global" apply, and then "" if both are missing.
        String text = getSharedPreferences("embeddeddatatracking", MODE_PRIVATE).getString("keyword_" + surveyID, null);
        if (text == null) {
            text = getSharedPreferences("embeddeddatatracking", MODE_PRIVATE).getString("keyword_global", "");
        }
        // ButterKnife.bind already attached the text watcher, so this setText runs textChanged,
        // which stores the text under the per-survey key and searches; the next line searches once
        // more.
        keyword.setText(text);
        searchResponsesForKeyword(text);
    }

    public void textChanged(Editable text) {
        // The keyword is saved per survey, so each survey remembers its own key.
        getSharedPreferences("embeddeddatatracking", MODE_PRIVATE).edit().putString("keyword_" + surveyID, text.toString()).apply();
        searchResponsesForKeyword(text.toString());
    }

    private void searchResponsesForKeyword(String keyword) {
        // Keyed by the embedded value, so equal values from different responses share one counter.
        HashMap<String, StatItem> statsByValue = new HashMap<>();

        for (Response response : responses) {
            // Responses with no payload are skipped and add nothing to any count.
            if (response.getPayload() == null) continue;

            try {
                // The payload is decoded as UTF-8 JSON, and embedded data is read from its "ED"
                // object.
                String encodedResults = new String(response.getPayload(), "UTF8");
                JSONObject results = new JSONObject(encodedResults);

                if (results.has("ED")) {
                    JSONObject ed = results.getJSONObject("ED");

                    // Matching is by exact key; for example three responses with "city" set to
                    // Lyon, Lyon and Oslo, and keyword "city", give Lyon 2 and Oslo 1.
                    if (ed.has(keyword)) {
                        String value = ed.optString(keyword);

                        if (statsByValue.containsKey(value)) {
                            statsByValue.get(value).count++;
                        } else {
                            StatItem item = new StatItem();
                            item.name = value;
                            item.count = 1;
                            statsByValue.put(value, item);
                        }
                    }
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                Log.d(TAG, "onCreate: " + e.getMessage(), e);
            }
        }

        // Every search installs a new layout manager and adapter; row order follows HashMap
        // iteration, which has no defined order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new StatsAdapter(new ArrayList<>(statsByValue.values())));
    }

    public void back(View view) {
        finish();
    }

    /**
     * One result row: the embedded value and how many responses had it.
     */
    public class StatItem {
        public int count;
        public String name;
    }

    public class StatsViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView value;

        public StatsViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Shows a fixed list of StatItems; a new search replaces the whole adapter instead of updating
     * this list.
     */
    public class StatsAdapter extends RecyclerView.Adapter<StatsViewHolder> {
        List<StatItem> items;

        public StatsAdapter(List<StatItem> items) {
            this.items = items;
        }

        @Override
        public StatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StatsViewHolder(LayoutInflater.from(EmbeddedDataTrackingModal.this).inflate(R.layout.stats_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StatsViewHolder holder, int position) {
            StatItem item = items.get(position);
            holder.name.setText(item.name);
            // The count is formatted with the device's default locale.
            holder.value.setText(String.format(Locale.getDefault(), "%d", item.count));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
