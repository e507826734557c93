/*
 * Turns each FCM data message into a notification that opens SplashActivity with every data pair
 * as an intent extra. "title" falls back to the app name, and "message" is required: without it
 * nothing is shown. On API 16 and up it uses NotificationCompat with an optional large icon from
 * "iconurl" and a big picture from "imgurl", or else big text; older devices get a plain
 * notification. Images are fetched synchronously by downloadBitmap before the notification is
 * posted.
 */
package com.evsavia.www;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evsavia.www.wirafightshop.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyGcmListenerService extends FirebaseMessagingService {


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyGcmListenerService", "RemoteMessage: " + remoteMessage);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK starts the app's task fresh from the splash screen when the notification is
        // tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("notification");
        if (remoteMessage.getData().size() > 0) {
            // Every key becomes a string extra, so the launched screen sees the same data,
            // including "url" when sent.
            for (String key : remoteMessage.getData().keySet()) {
                intent.putExtra(key, remoteMessage.getData().get(key));
                Log.d("MyGcmListenerService", key + ": " + remoteMessage.getData().get(key));
            }
        }

        String msgTitle;
        if (remoteMessage.getData().get("title") != null && remoteMessage.getData().get("title").length() > 0)
            msgTitle = remoteMessage.getData().get("title");
        else
            msgTitle = getString(R.string.app_name);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, and notify id 1 replaces the previous notification, so only the latest message
        // stays visible.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (remoteMessage.getData().get("message") != null && remoteMessage.getData().get("message").length() > 0) {
            String msgMessage = remoteMessage.getData().get("message");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(msgTitle)
                        .setContentText(msgMessage)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(new long[]{0, 1000})
                        .setPriority(NotificationCompat.PRIORITY_MAX);


                if (remoteMessage.getData().get("iconurl") != null && remoteMessage.getData().get("iconurl").length() > 0) {
                    Log.d("MyGcmListenerService", "GOT icon img");
                    // A failed download passes null as the large icon.
                    builder.setLargeIcon(downloadBitmap(remoteMessage.getData().get("iconurl")));
                }

                if (remoteMessage.getData().get("imgurl") != null && remoteMessage.getData().get("imgurl").length() > 0) {
                    Log.d("MyGcmListenerService", "GOT img url");
                    Bitmap bitmap = downloadBitmap(remoteMessage.getData().get("imgurl"));

                    // With an image, the expanded view shows the picture and uses the message as
                    // its summary line.
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setSummaryText(msgMessage)
                    )
                            .setPriority(NotificationCompat.PRIORITY_MAX);
                } else {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(remoteMessage.getData().get("message"));
                    builder.setStyle(style)
                            .setPriority(NotificationCompat.PRIORITY_MAX);

                }
                if (notificationManager != null)
                    notificationManager.notify(1, builder.build());


            } else {
                Notification n  = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(msgTitle)
                        .setContentText(remoteMessage.getData().get("message"))
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(new long[]{0, 1000}).getNotification();

                if(notificationManager != null)
                    notificationManager.notify(1, n);
            }
        }
    }

    /**
     * Blocking HTTP GET that decodes the body into a Bitmap. An IOException gives null, and
     * decodeStream also returns null for data it cannot decode; the connection is always closed in
     * finally.
     */
    public Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
