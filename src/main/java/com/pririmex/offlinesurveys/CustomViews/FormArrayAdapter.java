/*
 * Binds each Survey of the caller's list to a row, reusing a recycled row when one is offered. The
 * status text is chosen again at every bind: first from the shared set of downloading ids, then
 * from the survey's downloaded flag.
 */
package com.pririmex.offlinesurveys.CustomViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of the survey list: each survey's name and whether it is downloading, downloaded or not
 * yet. The list and the set of downloading survey ids are the caller's own, which it refills.
 */
public class FormArrayAdapter extends ArrayAdapter<Survey> {

    private final int resource;
    /**
     * Held by reference and not copied, so ids the caller adds or removes show on the next bind.
     */
    private final HashSet<String> surveysDownloading;

    public FormArrayAdapter(Context context, int resource, ArrayList<Survey> surveys, HashSet<String> surveysDownloading) {
        super(context, resource, surveys);
        this.resource = resource;
        this.surveysDownloading = surveysDownloading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated without attaching to the parent, so the list itself places and measures the
        // row.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Survey survey = getItem(position);
        TextView name = (TextView) row.findViewById(R.id.name);
        TextView state = (TextView) row.findViewById(R.id.value);
        name.setTypeface(QApplication.HVN);
        state.setTypeface(QApplication.HVN);
        name.setText(survey.getName());
        // Checked before isDownloaded, so a survey that is already downloaded but is downloading
        // again shows as downloading.
        if (surveysDownloading.contains(survey.getSurveyID())) {
            state.setText(R.string.downloading);
        } else if (survey.isDownloaded()) {
            state.setText(R.string.ready_to_collect);
        } else {
            state.setText(R.string.download_to_continue);
        }
        return row;
    }
}
