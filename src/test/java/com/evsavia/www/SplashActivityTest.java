/*
 * Follows the app from the launcher: the splash's delay, the hand-over to MainActivity, the device
 * registration, and the offline and back cases. Host.start() runs before each test. Launches that
 * should reach MainActivity advance the main looper's clock past the splash delay, then build
 * MainActivity from the intent the splash started. The online launch also runs a
 * RegistrationServer, since the launch registers the device.
 */
package com.evsavia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.evsavia.www.wirafightshop.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import registration.RegistrationServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** The app's start: the launcher through to the shop's home page, and the device's registration. */
    @Test
    public void launchOnlineOpensTheShopHome() throws Exception {
        // Started before the splash, so the registration sent during launch has a listener on
        // posturl.
        RegistrationServer server = new RegistrationServer(RuntimeEnvironment.getApplication().getString(R.string.posturl));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // Log lines under the Fabric tag show the crash kit was set up while the splash was
            // created.
            assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
            // Nothing has started at 1400 ms, and the start is there 100 ms later, so the delay
            // lies between 1400 and 1500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
            assertNull(shadowOf(splash).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(splash.isFinishing());

            MainActivity main = Host.main(started);
            // With no url extra, MainActivity opens the shop home with device=android.
            assertEquals("https://www.shopapp.example/m/index.php?device=android", Host.loadedUrl(main));
            assertTrue(Host.webView(main).getSettings().getJavaScriptEnabled());
            assertTrue(Host.webView(main).getSettings().getUserAgentString().endsWith(" ShopAppAndroid/2.0"));
            assertTrue(shadowOf(Host.webView(main)).getJavascriptInterface("AndroidApp") instanceof MainActivity.JsBridge);
            assertFalse(main.getSupportActionBar().isShowing());

            // Only storeid, api and m are checked for values: the Android release and the device
            // model. The other single-letter keys need only be present.
            Map<String, String> registration = Host.awaitRegistration(server, FirebaseInstanceId.getInstance().getToken());
            assertEquals("1", registration.get("storeid"));
            assertEquals(Build.VERSION.RELEASE, registration.get("api"));
            assertEquals(Build.MODEL, registration.get("m"));
            assertTrue(registration.keySet().containsAll(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "n", "o", "p", "q")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void backDuringTheDelayOpensNothing() {
        // Built with no intent. Back followed by teardown within the delay must stop the delayed
        // start from opening MainActivity after the 1500 ms below.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void launchOfflineAsksToRetryOrExit() {
        Host.goOffline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Offline, the splash shows its dialog during setup, and the dialog cannot be dismissed by
        // back or by touching outside it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button retries with a new splash. currentActivity then points to another
        // instance, and since the device is still offline a second dialog appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(splash, SplashActivity.currentActivity);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(dialog, again);

        // The negative button finishes the current splash without starting MainActivity.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SplashActivity.currentActivity.isFinishing());
        assertNull(shadowOf(SplashActivity.currentActivity).getNextStartedActivity());
    }

    @Test
    public void viewLinkOpensThatShopPage() {
        String page = "https://www.shopapp.example/m/product_info.php?products_id=7&device=android";
        // A VIEW link's address becomes MainActivity's "url" extra unchanged, and MainActivity
        // loads it as is.
        Intent started = Host.throughSplash(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        assertEquals(page, started.getStringExtra("url"));
        assertEquals(page, Host.loadedUrl(Host.main(started)));
    }
}
