/*
 * Shows a PIN screen that stays open until the lifecycle service accepts a PIN, reports that no
 * unlock is required, or a re-login succeeds. The Done key and the button both go through
 * attemptUnlock. Once the service stops allowing attempts, the inputs are disabled, and a handler
 * rechecks every UNLOCK_MONITOR_DELAY milliseconds until attempts are allowed again. A successful
 * re-login from the forgot-PIN link disables the PIN.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.services.LifecycleService;

public class Lockscreen extends AppCompatActivity {

    /**
     * Recheck interval in milliseconds (10 seconds) while the inputs are disabled.
     */
    private final long UNLOCK_MONITOR_DELAY = 10000;

    private LifecycleService lifecycleService;

    private EditText pinEntry;
    private TextView wrongPinText;
    private TextView forgotPin;
    private Button unlockBtn;

    private Handler unlockEnabledHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen);

        lifecycleService = QApplication.getLifecycleService();

        pinEntry = (EditText) findViewById(R.id.pin_entry);
        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the message left by the previous failed attempt.
                if (wrongPinText.getVisibility() == View.VISIBLE) {
                    wrongPinText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptUnlock(pinEntry.getText().toString());
                    return true;
                }
                return false;
            }
        });
        wrongPinText = (TextView) findViewById(R.id.pin_error);
        unlockBtn = (Button) findViewById(R.id.unlock_btn);
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUnlock(pinEntry.getText().toString());
            }
        });
        forgotPin = (TextView) findViewById(R.id.forgot_pin);
        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Lockscreen.this, LoginView.class);
                i.putExtra("reauth", true);
                // Request code 2 is matched in onActivityResult, and the reauth extra goes to the
                // login screen.
                startActivityForResult(i, 2);
            }
        });

        // Each message rechecks the service and reposts itself while attempts are still blocked,
        // so one delayed message keeps the check going until unlocking is allowed.
        unlockEnabledHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (lifecycleService.canAttemptUnlock()) {
                    setUnlockEnabled(true);
                }
                else {
                    unlockEnabledHandler.sendEmptyMessageDelayed(0, UNLOCK_MONITOR_DELAY);
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the screen closes once the service no longer requires an
        // unlock.
        if (!lifecycleService.isUnlockRequired()) {
            finish();
        }
        setUnlockEnabled(lifecycleService.canAttemptUnlock());
    }

    @Override
    public void onBackPressed() {
        // Back shows a hint instead of closing the lock screen.
        Toast.makeText(this, R.string.enter_pin, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the forgot-PIN login turns the PIN off; a cancelled login
        // leaves the lock in place.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            lifecycleService.disablePin();
            Toast.makeText(this, R.string.app_pin_disabled, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void attemptUnlock(String pin) {
        if (lifecycleService.unlock(pin)) {
            finish();
        }
        else {
            // The field is cleared after each failure. If that failure used up the allowed
            // attempts, the inputs are disabled instead of showing the wrong-PIN text.
            pinEntry.setText("");
            if (lifecycleService.canAttemptUnlock()) {
                wrongPinText.setText(R.string.wrong_pin);
                wrongPinText.setVisibility(View.VISIBLE);
            } else {
                setUnlockEnabled(false);
            }
        }
    }

    private void setUnlockEnabled(boolean enabled) {
        pinEntry.setEnabled(enabled);
        unlockBtn.setEnabled(enabled);
        forgotPin.setEnabled(enabled);
        if (enabled) {
            wrongPinText.setVisibility(View.INVISIBLE);
        }
        else {
            wrongPinText.setText(R.string.app_pin_too_many_attempts);
            wrongPinText.setVisibility(View.VISIBLE);
            // Starts the handler's recheck loop that re-enables the inputs.
            unlockEnabledHandler.sendEmptyMessageDelayed(0, UNLOCK_MONITOR_DELAY);
        }
    }
}
