/*
 * A fragment for a top bar with two states, a regular bar and an edit bar, with only one visible
 * at a time. Its binding class routes button clicks to edit and cancelEdit, which swap the bars
 * and set the editing flag, and to back, refresh and delete, which pass straight to the listener.
 * The host must call setListener before any button is pressed, because each of these methods calls
 * the listener directly. View fields are filled in onCreateView and released in onDestroyView.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;

import java.util.List;

public class EditableTopBarFragment extends Fragment {
    Unbinder unbinder;

    public TextView titleText;
    public TextView editingTitleText;

    public View topbar;
    public View editTopbar;

    public boolean editing;

    List<Button> buttons;

    private OnFragmentInteractionListener listener;

    public EditableTopBarFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_editable_topbar, container, false);
        // The bind has to run before the typeface loop; buttons and the title views are null until
        // it does.
        unbinder = ButterKnife.bind(this, view);
        for (Button button : buttons) {
            button.setTypeface(QApplication.HVN);
        }
        titleText.setTypeface(QApplication.HVN);
        editingTitleText.setTypeface(QApplication.HVN);
        return view;
    }

    /**
     * Sets editing, hides the regular bar, shows the edit bar, then tells the listener; cancelEdit
     * undoes each step in the same order.
     */
    public void edit(View view) {
        editing = true;
        topbar.setVisibility(View.GONE);
        editTopbar.setVisibility(View.VISIBLE);
        listener.startedEditing();
    }

    public void cancelEdit(View view) {
        editing = false;
        topbar.setVisibility(View.VISIBLE);
        editTopbar.setVisibility(View.GONE);
        listener.stoppedEditing();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void back(View view) {
        listener.backPressed();
    }

    public void refresh(View view) {
        listener.refreshPressed();
    }

    public void delete(View view) {
        listener.deletePressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references and click listeners set up in onCreateView; the next
        // onCreateView binds again and stores a new unbinder.
        unbinder.unbind();
    }

    public void setListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the host receives for each top bar action and for each change of edit state.
     */
    public interface OnFragmentInteractionListener {
        void backPressed();
        void refreshPressed();
        void deletePressed();
        void startedEditing();
        void stoppedEditing();
    }
}
