package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which is not served here. Fabric.with only logs the kits it is given.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}
