/*
 * Stand-in for Fabric's SDK entry point (not served from Maven Central): with() takes the crash
 * reporting kit and logs it; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns nothing and starts no kit, unlike Fabric's with(), which returns the Fabric
     * instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Initialized " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
