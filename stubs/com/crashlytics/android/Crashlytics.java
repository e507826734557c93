/*
 * Stand-in for the Crashlytics kit (not served from Maven Central): logException() records the
 * exception in the log instead of reporting it to a crash server.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
