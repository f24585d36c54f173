/*
 * Each bind fills a row from its Response. The date shown is the pause date, or the start date
 * when the response was never paused. The row's check box is restored from the adapter's own map
 * of positions. A user's toggle first updates that map, then goes on to the caller's listener,
 * which can find the row through the box's tag.
 */
package com.pririmex.offlinesurveys.CustomViews;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.R;

import java.util.ArrayList;

/**
 * Rows of the saved responses: name and date, and in editing mode a check box whose tag is the
 * row's position. The listener is set after the box shows its state, so binding a row does not
 * report a change.
 */
public class ResponseArrayAdapter extends ArrayAdapter<Response> {

    private final int resource;
    private final boolean editing;
    private final CompoundButton.OnCheckedChangeListener listener;
    /**
     * Selection is kept by position and not on the views, because a recycled row comes back for
     * another position and its box would keep the old state. A position never toggled reads false.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    public ResponseArrayAdapter(Context context, int resource, ArrayList<Response> responses, boolean editing,
                                CompoundButton.OnCheckedChangeListener listener) {
        super(context, resource, responses);
        this.resource = resource;
        this.editing = editing;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Response response = getItem(position);
        TextView name = (TextView) row.findViewById(R.id.name);
        TextView date = (TextView) row.findViewById(R.id.value);
        name.setTypeface(QApplication.HVN);
        date.setTypeface(QApplication.HVN);
        name.setText(response.getResponseName());
        date.setText(Utils.calToFormattedString(response.getPauseDate() != null ? response.getPauseDate() : response.getStartDate()));

        CheckBox checkBox = (CheckBox) row.findViewById(R.id.edit_selector);
        // Removed before setChecked, since the listener still attached to a recycled box belongs
        // to its previous position. Without this, restoring the box would record the state under
        // that old position and report it to the caller.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setVisibility(editing ? View.VISIBLE : View.GONE);
        // The position as a string, for example "3" for the fourth row.
        checkBox.setTag(String.valueOf(position));
        checkBox.setChecked(checked.get(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton box, boolean isChecked) {
                // Recorded before the caller hears of it, so a redraw started by the caller
                // already shows the new state.
                checked.put(position, isChecked);
                listener.onCheckedChanged(box, isChecked);
            }
        });
        return row;
    }
}
