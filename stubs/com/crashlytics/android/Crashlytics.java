package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporter, which is not served here. It keeps only the
 * members the app calls and logs what it is given; nothing is reported anywhere.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setDebugMode(boolean debugMode) {
        Log.d(TAG, "debug mode " + debugMode);
    }
}
