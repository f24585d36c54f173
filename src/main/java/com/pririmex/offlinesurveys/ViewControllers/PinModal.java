/*
 * Lets the user change, remove or reset the app PIN through the LifecycleService held by
 * QApplication. save checks the three fields in a fixed order before calling setPin or disablePin.
 * The "forgot" link opens LoginView in reauth mode under request code 2, and a successful result
 * disables the PIN. When no PIN is enabled, the old-PIN row and the forgot link are hidden.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.services.LifecycleService;

/**
 * This dialog is presented to the user when updating their PIN.
 * User must enter correct current PIN in order to create a new PIN.
 */
public class PinModal extends AppCompatActivity {

    EditText oldPin;
    EditText newPin;
    EditText confirmPin;
    LifecycleService lifecycleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Small layouts are locked to portrait; large layouts may rotate.
        if (!MainActivity.isLargeLayout) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.pin_modal);

        lifecycleService = QApplication.getLifecycleService();

        oldPin = (EditText) findViewById(R.id.old_pin);
        newPin = (EditText) findViewById(R.id.new_pin);
        confirmPin = (EditText) findViewById(R.id.confirm_pin);
        // The Done key on the last field runs the same save as the button; returning true consumes
        // only that action.
        confirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save();
                    return true;
                }
                return false;
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        TextView forgot = (TextView)findViewById(R.id.forgot_pin);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PinModal.this, LoginView.class);
                intent.putExtra("reauth", true);
                startActivityForResult(intent, 2);
            }
        });

        // With the row hidden, the old-PIN field stays empty, so save passes "" to isPinCorrect.
        if (!lifecycleService.isPinEnabled()) {
            TableRow oldPinRow = (TableRow)findViewById(R.id.old_pin_row);
            oldPinRow.setVisibility(View.GONE);
            forgot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reauth from the forgot link disables the PIN; any other result leaves
        // the dialog open.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            lifecycleService.disablePin();
            Toast.makeText(this, R.string.app_pin_disabled, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The checks run in order: the old PIN must be correct, then the new PIN must match the
     * confirmation, then an empty new PIN disables the PIN, and a PIN under 4 characters is
     * rejected. For example, "12" entered twice passes the match check but fails the length check.
     * An empty new PIN with a non-empty confirmation hits the mismatch message first.
     */
    private void save() {
        String oldPinStr = oldPin.getText().toString();
        String newPinStr = newPin.getText().toString();
        String confirmPinStr = confirmPin.getText().toString();
        if (!lifecycleService.isPinCorrect(oldPinStr)) {
            Toast.makeText(this, R.string.old_pin_incorrect, Toast.LENGTH_LONG).show();
            // Only the old-PIN field is cleared; the new entries are kept for the next try.
            oldPin.setText("");
        } else if (!newPinStr.equals(confirmPinStr)) {
            Toast.makeText(this, R.string.confirm_pin_no_match, Toast.LENGTH_LONG).show();
        } else if (newPinStr.equals("")) {
            lifecycleService.disablePin();
            finish();
        } else if (newPinStr.length() < 4) {
            Toast.makeText(this, R.string.new_pin_too_short, Toast.LENGTH_LONG).show();
        } else {
            lifecycleService.setPin(newPinStr);
            finish();
        }
    }

}
