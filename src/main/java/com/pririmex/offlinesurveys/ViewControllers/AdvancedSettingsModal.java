/*
 * Requires a signed-in user, whose name prefixes each key. Each switch goes through bindOption,
 * which ManageSurveyViewModal also uses for its survey keys. Every toggle is stored at once, so
 * the screen has no save step and back only finishes.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pririmex.offlinesurveys.C;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;

/**
 * The signed-in user's options (<username> + key in the app's preferences, shown with the C
 * defaults until set) and the way to the app PIN.
 */
public class AdvancedSettingsModal extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features cannot be added once the
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phone layouts are held in portrait; large layouts may rotate.
        if (!MainActivity.isLargeLayout) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.advanced_settings_modal);

        SharedPreferences prefs = getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
        String username = QApplication.database.getUser().getUsername();
        // For example, the user "u1" gives the key "u1AutoUploadResponses", so each user on the
        // device keeps separate values.
        bindOption(this, prefs, R.id.auto_upload_switch, username + "AutoUploadResponses", C.OPTION_AUTO_UPLOAD_RESPONSES_DEFAULT);
        bindOption(this, prefs, R.id.auto_update_switch, username + "AutoUpdateSurveys", C.OPTION_AUTO_UPDATE_SURVEYS_DEFAULT);
        bindOption(this, prefs, R.id.user_linking_switch, username + "UserLinking", C.OPTION_USER_LINKING_DEFAULT);
        bindOption(this, prefs, R.id.response_expiration_switch, username + "ResponseExpiration", C.OPTION_RESPONSE_EXPIRATION_DEFAULT);

        ((TextView) findViewById(R.id.title)).setTypeface(QApplication.HVN);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.app_pin_button).setOnClickListener(this);
    }

    /** Shows the option's stored value (or its default) on the switch and stores each change. */
    static void bindOption(Activity activity, final SharedPreferences prefs, int switchId, final String key, boolean defaultValue) {
        CompoundButton option = (CompoundButton) activity.findViewById(switchId);
        option.setTypeface(QApplication.HVN);
        // Set before the listener is attached, so showing the stored value or the default writes
        // nothing back.
        option.setChecked(prefs.getBoolean(key, defaultValue));
        option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background, and the in-memory preferences give the new value
                // at once.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.app_pin_button:
                // PinModal is opened over this screen, which stays in place underneath.
                startActivity(new Intent(this, PinModal.class));
                break;
        }
    }
}
