/*
 * Reads the survey id from the launching intent and binds six switches and two text fields to keys
 * that start with it. Each change is saved as it happens. AutoUploadResponses here is the survey's
 * own setting, keyed by the survey id instead of the username as in AdvancedSettingsModal. The
 * same id is passed on to the mailing-list and embedded-data screens.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pririmex.offlinesurveys.C;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;

/**
 * One survey's options (<SurveyID> + key in the app's preferences, shown with the C defaults until
 * set) and the way to its mailing lists and embedded-data tracking.
 */
public class ManageSurveyViewModal extends AppCompatActivity implements View.OnClickListener {

    private String surveyID;
    /**
     * Kept as a field so the text watchers, which run after onCreate, can write to it.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!MainActivity.isLargeLayout) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.manage_survey_modal);

        // Without this extra the id is null, and string concatenation then starts every key with
        // "null".
        surveyID = getIntent().getStringExtra("SurveyID");
        prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.kiosk_switch, surveyID + "Kiosk", C.OPTION_KIOSK_DEFAULT);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.geolocation_switch, surveyID + "CollectGeoLocation", C.OPTION_GEOLOCATION_DEFAULT);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.show_close_switch, surveyID + "ShowCloseButton", C.OPTION_CLOSE_DEFAULT);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.show_restart_switch, surveyID + "ShowRestartButton", C.OPTION_RESTART_DEFAULT);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.passcode_switch, surveyID + "SurveyPasscodeSwitch", C.OPTION_SURVEY_PASSCODE_SWITCH_DEFAULT);
        AdvancedSettingsModal.bindOption(this, prefs, R.id.auto_upload_switch, surveyID + "AutoUploadResponses", C.OPTION_AUTO_UPLOAD_RESPONSES_DEFAULT);

        EditText resetTimer = (EditText) findViewById(R.id.survey_reset_timer);
        // Stored as an int; an unset timer shows as 0.
        resetTimer.setText(String.valueOf(prefs.getInt(surveyID + "SurveyResetTimer", 0)));
        // Added after setText, so filling the field from preferences does not save the same value
        // back.
        resetTimer.addTextChangedListener(new OptionWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, and an empty field is saved as 0, so clearing it returns the timer to
                // its unset value.
                String minutes = s.toString().trim();
                prefs.edit().putInt(surveyID + "SurveyResetTimer", minutes.isEmpty() ? 0 : Integer.parseInt(minutes)).apply();
            }
        });
        EditText passcode = (EditText) findViewById(R.id.survey_passcode);
        // An unset passcode shows as an empty field.
        passcode.setText(prefs.getString(surveyID + "SurveyPasscode", ""));
        passcode.addTextChangedListener(new OptionWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the whole text untrimmed, so the saved passcode always matches
                // the field; clearing the field stores an empty string.
                prefs.edit().putString(surveyID + "SurveyPasscode", s.toString()).apply();
            }
        });

        ((TextView) findViewById(R.id.title)).setTypeface(QApplication.HVN);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.mailing_lists_button).setOnClickListener(this);
        findViewById(R.id.embedded_data_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.mailing_lists_button:
                // The survey id travels with the intent so the next screen works on the same
                // survey.
                startActivity(new Intent(this, MailingListsModal.class).putExtra("SurveyID", surveyID));
                break;
            case R.id.embedded_data_button:
                startActivity(new Intent(this, EmbeddedDataTrackingModal.class).putExtra("SurveyID", surveyID));
                break;
        }
    }

    /**
     * Supplies empty beforeTextChanged and onTextChanged, so each field's watcher only implements
     * afterTextChanged.
     */
    private abstract static class OptionWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
