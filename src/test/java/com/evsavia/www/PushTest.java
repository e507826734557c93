/*
 * Drives the app's push services as Firebase would start them: a token refresh and an incoming
 * data message. refreshToken() starts the instance ID service, whose device registration is POSTed
 * in the background. The registration tests therefore start a RegistrationServer on posturl's host
 * and port and poll it, or poll the log for the failure when no server is up. push() turns
 * key/value pairs into the message data, starts the messaging service and reads back notification
 * 1.
 */
package com.evsavia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evsavia.www.wirafightshop.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A fresh Robolectric application for each test, whose system services the assertions read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    private static void refreshToken() {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start ID 1. That action makes
        // the service run onTokenRefresh, which registers the device in the background.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
    }

    private Notification push(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Pairs are read as key then value, so an odd count throws ArrayIndexOutOfBoundsException.
        // ("title", "Sale", "message", "x") gives title=Sale and message=x.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        // The notification is looked up by ID 1. It is null when nothing was posted under that ID,
        // which dataWithoutMessagePostsNothing relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void tokenRefreshRegistersTheDevice() throws Exception {
        // Started before the refresh so the POST finds a listener, and stopped in finally so the
        // port is free for the next test.
        RegistrationServer server = new RegistrationServer(app.getString(R.string.posturl));
        try {
            refreshToken();
            // getToken() returns the same value for the whole process, so it picks out this
            // device's POST among the server's registrations.
            Map<String, String> registration = Host.awaitRegistration(server, FirebaseInstanceId.getInstance().getToken());
            assertEquals("1", registration.get("storeid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void registrationWithNoServerEndsInOnFailure() throws Exception {
        // Nothing listens on posturl here, so the POST fails and the service logs "onFailure
        // onTokenRefresh". The poll waits up to 200 × 100 ms, about 20 s.
        refreshToken();
        boolean failed = false;
        for (int tries = 0; tries < 200 && !failed; tries++) {
            Thread.sleep(100);
            failed = ShadowLog.getLogsForTag("MyInstanceIDLS").stream().anyMatch(log -> log.msg.equals("onFailure onTokenRefresh"));
        }
        assertTrue(failed);
    }

    @Test
    public void messageNotificationOpensItsPage() {
        String page = "https://www.shopapp.example/m/product_info.php?products_id=3&device=android";
        Notification notification = push("title", "Sale", "message", "Half price today", "url", page);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel removes the notification from the tray when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The tap opens the splash with action "notification". Through the splash, MainActivity
        // loads the url extra exactly as sent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", tap.getAction());
        Intent started = Host.throughSplash(tap);
        assertEquals(page, Host.loadedUrl(Host.main(started)));
    }

    @Test
    public void imageUrlGivesBigPictureAndAppNameTitle() throws Exception {
        // The path is relative to the working directory, so the test has to run from the module's
        // folder.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/icon.png"));
        // Port 0 lets the system pick a free loopback port, which is read back below to build
        // imgurl.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            // The notification exists as soon as push() returns, so the image is fetched before it
            // is posted. With no title given, the app name is used instead.
            Notification notification = push("message", "New stock", "imgurl",
                    "http://localhost:" + images.getAddress().getPort() + "/sale.png");
            assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void dataWithoutMessagePostsNothing() {
        // Data without a "message" key posts no notification, even though a title and url are
        // present.
        assertEquals(null, push("title", "Sale", "url", "https://www.shopapp.example/m/"));
    }
}
