package com.pririmex.offlinesurveys.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.QFramework.XMConnectRequest;
import com.pririmex.offlinesurveys.ViewControllers.Lockscreen;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper class to record application lifecycle information.
 * Records states of activities and the time since the app was last opened
 *
 * In summary, if the PIN of the app is to be used, there basically are three states the PIN's
 * expiration can be in starting from most recent application use to least:
 *
 * 1) is a time delta set to UNLOCK_EXPIRE_MS (default is 10 minutes)
 * 2) number of failed unlock attempts (needed since all unlocks happen in the same app so must be tracked)
 * 3) time of last attempt
 *
 * When unlock is called, it looks at state (2) in order to decide whether an unlock attempt is allowed or not
 * If too many failed attempts, state (3) is read and compared to the current time to see if sufficient time has passed to allow for another attempt
 */
public class LifecycleService implements Application.ActivityLifecycleCallbacks {
    /**
     * 10 * 60 * 1000 = 600,000 ms: after going to the background, the app opens without the PIN
     * for 10 minutes.
     */
    private final long UNLOCK_EXPIRE_MS = 10 * 60 * 1000;
    /**
     * 60,000 ms wait after MAX_ATTEMPTS failures before another attempt is allowed.
     */
    private final long MAX_ATTEMPTS_LOCKOUT_MS = 1 * 60 * 1000;
    private final int MAX_ATTEMPTS = 5;
    private final int MIN_PIN_LENGTH = 4;
    private SharedPreferences sharedPreferences;
    private Context context;

    /**
     * Activities started but not yet stopped; 0 to 1 means entering the foreground, 1 to 0 means
     * entering the background.
     */
    private int numActivitiesStarted = 0;
    /**
     * Cleared by a correct unlock or an unlocked foreground entry, set again on entering the
     * background, so a lock only applies after the app has been backgrounded.
     */
    private boolean couldBeLocked = true;


    public LifecycleService(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
    }


    /** Public functions **/

    /**
     * This function attempts to unlock, returning false if the max failed attempt limit has been hit
     *
     * @param unlockAttempt To be compared to the real PIN for the current user
     * @return Boolean indicating if unlock was successful. Returns false if too many failed attempts were made and not enough time has elapsed since the last one, or if the pin is wrong
     */
    public boolean unlock(String unlockAttempt) {

        if (canAttemptUnlock()) {

            if (isPinCorrect(unlockAttempt)) {
                couldBeLocked = false;
                resetFailedAttempts();
                return true;
            } else {
                // The time of the last failure starts the lockout window checked in
                // canAttemptUnlock.
                setLastAttemptTime(System.currentTimeMillis());
                incrementFailedAttempts();
                return false;
            }
        }

        return false;
    }


    /**
     * Function that returns true if the app is currently in a locked state, and required unlock to continue
     *
     * @return Boolean indicating if app is currently locked or not
     */
    public boolean isUnlockRequired() {
        // Example: backgrounded at T with a PIN set stores T + 10 min; returning at T + 11 min
        // requires unlock. With no stored expire time (0) unlock is required whenever a PIN
        // exists.
        return couldBeLocked && isPinEnabled() && getUnlockExpireTime() < System.currentTimeMillis();
    }


    /**
     * This function returns whether or not the pin parameter is the same as the pin in the database
     * Note: A blank pin parameter is only correct if no pin is set
     *
     * @param pin, String value to be compared to the pin in the database
     * @return Boolean indicating if pin parameter was the same as the pin in the database
     */
    public boolean isPinCorrect(String pin) {
        String pinInDatabase = getPin();

        // A null or empty attempt matches only when no PIN is stored.
        if (pin == null || "".equals(pin)) {
            return pinInDatabase == null; // no pin
        }

        if (pinInDatabase == null) {
            return false;
        }

        // Stored value and attempt both go through hashPin, which salts with the current user's
        // ID, so a PIN only matches for the user it was set for.
        return pinInDatabase.equals(hashPin(pin));
    }


    /**
     * Function to set the PIN of the most recent QUser
     *
     * @param pin, String of the PIN to be set
     */
    public void setPin(String pin) {
        // Only length is checked: "123" throws, while any four or more characters are accepted.
        if (pin == null || pin.length() < MIN_PIN_LENGTH) {
            throw new IllegalArgumentException("Pin must be at least " + MIN_PIN_LENGTH + " digits");
        }
        storePin(pin);
    }


    /**
     * This function is for clearing pin
     */
    public void disablePin() {
        // hashPin(null) returns null, so the stored PIN becomes null and isPinEnabled turns false.
        storePin(null);
    }


    /**
     * This function returns whether PIN is set or not
     *
     * @return Boolean indicating if PIN is set or not
     */
    public boolean isPinEnabled() {
        return getPin() != null;
    }


    /**
     * This function returns whether or not functions such as unlock can be called in the current state
     *
     * @return Boolean indicating whether or not unlock function should attempt to unlock or not
     */
    public boolean canAttemptUnlock() {
        // Example: 5 failures with the last at T blocks attempts until T + 60 s; after that unlock
        // is allowed again.
        return !hasPassedMaxFailedAttempts() || getLastAttemptTime() < (System.currentTimeMillis() - MAX_ATTEMPTS_LOCKOUT_MS);
    }


    /** Lifecycle functions that are called when transitioning between states **/

    private void onEnterForeground(Activity activity) {

        if (isUnlockRequired()) {
            // show lockscreen activity if unlock is required
            activity.startActivity(new Intent(activity, Lockscreen.class));
        } else {
            couldBeLocked = false;
        }

        // Runs on every foreground entry, whether or not the lockscreen is shown.
        QApplication.database.processExpiredResponsesForAllSurveys();
    }

    private void onEnterBackground() {
        // With no PIN neither the expire time nor couldBeLocked changes.
        if (!isPinEnabled()) {
            return;
        }

        // don't extend the expire if we are still expired
        if (!isUnlockRequired()) {
            setUnlockExpireTime(System.currentTimeMillis() + UNLOCK_EXPIRE_MS);
        }

        couldBeLocked = true;
    }


    /**
     * Function to get the stored PIN hash of the most recent user
     * @return String, the stored PIN hash, or null if there is none
     */
    private String getPin() {
        // A closed database is treated as having no PIN.
        if (!QApplication.database.isOpen()) {
            return null;
        }

        QUser user = QApplication.database.getUser();
        if (user == null) {
            return null;
        }

        return user.getPin();
    }


    /**
     * Function to store a PIN for the most recent user
     *
     * @param pin, String representing PIN to be stored
     */
    private void storePin(String pin) {
        QUser user = QApplication.database.getUser();

        // With no stored user nothing is written.
        if (user != null) {
            QApplication.database.updateUserPin(user.getUserID(), hashPin(pin));
        }
    }


    /**
     * Returns SHA-256 hash of the PIN, with the User ID appended as a salt
     *
     * @param pin String of pin to be hashed
     * @return Returns hash of pin and user id
     */
    private String hashPin(String pin) {
        if (pin == null) {
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            QLog.printError(e);
            return pin;
        }

        QUser user = QApplication.database.getUser();
        if (user != null && user.getUserID() != null) {
            // Example: PIN "1234" for user ID "U1" hashes the text "1234U1".
            pin += user.getUserID();
        }

        byte[] hash = md.digest(pin.getBytes(StandardCharsets.UTF_8));
        return new String(hash, StandardCharsets.UTF_8);
    }


    private long getUnlockExpireTime() {
        return sharedPreferences.getLong("UnlockExpireTime", 0);
    }


    private void setUnlockExpireTime(long val) {
        sharedPreferences.edit().putLong("UnlockExpireTime", val).apply();
    }


    /**
     * Increments the number of failed unlock attempts
     *
     * @return Boolean representing whether or not max failed attempts has been hit
     */
    private boolean incrementFailedAttempts() {
        int failedUnlockAttempts = sharedPreferences.getInt("UnlockFailedAttempts", 0);

        // At MAX_ATTEMPTS or more the count restarts, so once the lockout has passed the next
        // failure counts as 1 and five more attempts are allowed before the next lockout.
        if (failedUnlockAttempts < 0 || failedUnlockAttempts >= MAX_ATTEMPTS) {
            // value overflowed/reset unlock failed attempt
            failedUnlockAttempts = 0;
        }

        failedUnlockAttempts++;
        sharedPreferences.edit().putInt("UnlockFailedAttempts", failedUnlockAttempts).apply();
        return failedUnlockAttempts > MAX_ATTEMPTS;
    }


    private boolean hasPassedMaxFailedAttempts() {
        int failedUnlockAttempts = sharedPreferences.getInt("UnlockFailedAttempts", 0);
        return failedUnlockAttempts >= MAX_ATTEMPTS;
    }


    private void resetFailedAttempts() {
        sharedPreferences.edit().putInt("UnlockFailedAttempts", 0).apply();
    }


    private void setLastAttemptTime(long val) {
        sharedPreferences.edit().putLong("UnlockLastAttemptTime", val).apply();
    }


    private long getLastAttemptTime() {
        return sharedPreferences.getLong("UnlockLastAttemptTime", 0);
    }



    /** Lifecycle callbacks **/

    @Override
    public void onActivityStopped(Activity activity) {
        numActivitiesStarted--;

        // Only the last visible activity stopping counts as going to the background.
        if (numActivitiesStarted == 0) {
            onEnterBackground();
        }
    }


    @Override
    public void onActivityStarted(Activity activity) {

        // Checked before incrementing so only the first started activity triggers foreground
        // handling.
        if (numActivitiesStarted == 0) {
            onEnterForeground(activity);
        }

        numActivitiesStarted++;

        // environment may have changed, update XMConnectRequest accordingly
        QUser user = QApplication.database.isOpen() ? QApplication.database.getUser() : null;
        if (user != null) {
            XMConnectRequest.setEnvClientIDs(user.getEnvironment());
        }
    }


    @Override
    public void onActivityResumed(Activity activity) {
        // unhide content view
        if (!isUnlockRequired() && !(activity instanceof Lockscreen)) {
            ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
            // Child 0 of android.R.id.content is the activity's own layout; it is null if no
            // layout has been set.
            View view = content.getChildAt(0);

            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {
        // With a PIN set, paused screens hide their content until onActivityResumed finds that no
        // unlock is needed.
        if (isPinEnabled() && !(activity instanceof Lockscreen)) {
            ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
            View view = content.getChildAt(0);

            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }

        // environment may have changed, update XMConnectRequest accordingly
        QUser user = QApplication.database.isOpen() ? QApplication.database.getUser() : null;
        if (user != null) {
            XMConnectRequest.setEnvClientIDs(user.getEnvironment());
        }
    }


    // unneeded functions

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
