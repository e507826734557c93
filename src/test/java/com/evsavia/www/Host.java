/*
 * Runs, for the Robolectric tests, what the device and the SDKs would set up around the app's
 * activities, and gives the tests shortcuts into the running app. start() prepares the shared test
 * application, goOffline() changes what it reports about the network, and the other helpers build
 * activities and read back the WebView's last loaded address. All of them act on the one
 * RuntimeEnvironment application and the paused main looper, so call start() before any activity
 * is built. awaitRegistration() instead polls a RegistrationServer, whose list is filled on the
 * HTTP server's own thread.
 */
package com.evsavia.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evsavia.www.wirafightshop.R;
import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import registration.RegistrationServer;

/** The parts a device does for the app before and around its activities, done for the tests. */
final class Host {

    /** FacebookInitProvider's work and the WebView's CookieSyncManager, with the SDK's background calls dropped. */
    static void start() {
        Context app = RuntimeEnvironment.getApplication();
        // The SDK's background commands are discarded here, before sdkInitialize(), so none of the
        // work it schedules during initialization runs in a test.
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.sdkInitialize(app);
        // CookieSyncManager.getInstance() throws IllegalStateException until createInstance() has
        // run, so this has to happen before any code asks for the instance.
        CookieSyncManager.createInstance(app);
    }

    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo() returns null, which the app takes as
        // offline. The setting holds on the shared application for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Launches the splash with the given intent and returns the intent it starts after its delay. */
    static Intent throughSplash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Moves the paused main looper's clock on 1.5 s, running the splash's delayed start.
        // SplashActivityTest shows nothing is started at 1400 ms and the start happens by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Takes the intent off the shadow's queue. It is null if the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    static MainActivity main(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so the first loadUrl
        // from onCreate has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String loadedUrl(Activity activity) {
        // Only loadUrl calls are recorded, so a reload or goBack does not change this value.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Waits for the registration server to receive this token's registration, and returns its fields. */
    static Map<String, String> awaitRegistration(RegistrationServer server, String regid) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 s. Registrations are added on the server's thread,
        // and the CopyOnWriteArrayList lets each pass iterate a snapshot while more arrive.
        for (int tries = 0; tries < 100; tries++) {
            for (Map<String, String> fields : server.registrations) {
                // regid must not be null, or equals() throws before any field is compared.
                if (regid.equals(fields.get("regid"))) {
                    return fields;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no registration for " + regid);
    }

    private Host() {
    }
}
