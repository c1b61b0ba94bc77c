/*
 * Turns each incoming FCM data message into a system notification that opens MainActivity when
 * tapped. Title, body, logo URL and channel id all come from the message's data map. On Android
 * 8.0 and later a high-importance channel is created and the builder uses the channel id from the
 * message; older versions set vibration, lights and sound on the notification itself. An optional
 * logo is downloaded, padded to a white square and used as the large icon; if the download fails,
 * the notification goes out without it.
 */
package org.valbeto.mywell_beingindex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WBIFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "NDB FCM MSG SRV";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // A missing key gives null, and those values are passed on unchecked.
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String logoUrl = remoteMessage.getData().get("logo");
        String channelId = remoteMessage.getData().get("android_channel_id");
        sendNotification(title, body, logoUrl, channelId);
    }

    private void sendNotification(String title, String body, String logoUrl, String channelId)
    {
        Intent intent = new Intent(this, MainActivity.class);
        // With FLAG_UPDATE_CURRENT and fixed request code 0, one PendingIntent is reused and
        // updated for every notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Vibration pattern: wait 200 ms, then vibrate for 200 ms.
        long[] pattern = { 200, 200 };

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_default_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("NDB -- FB ", "Android 8.0 setting channel");
            // this is the channel id defined in firebase
            notificationBuilder.setChannelId(channelId);
            // if this is the first time running this, we must define the channel
            NotificationChannel mChannel = new NotificationChannel("wbi_channel_01", "Well-Being Index Reminders", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Reminders and alerts for Well-Being Index");
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(pattern);
            // Creating a channel with an id that already exists does not reset its settings, so
            // this call can run on every message.
            notificationManager.createNotificationChannel(mChannel);
        }
        else {
            notificationBuilder.setVibrate(pattern);
            // Light timing of 1 ms on and 1 ms off.
            notificationBuilder.setLights(Color.BLUE,1,1);
            notificationBuilder.setSound(defaultSoundUri);
        }

        if(logoUrl != null && logoUrl.length() > 0) {
            // onMessageReceived runs off the main thread, so this blocking download delays only
            // the notification.
            Bitmap b = getBitmapfromUrl(logoUrl);
            if(b != null) {
                notificationBuilder.setLargeIcon(b);
            }
        }

        // Every notification uses id 0, so each new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private Bitmap getBitmapfromUrl(String imageUrl)
    {
        // Any exception gives null, for example a bad URL, an I/O error, or a null bitmap from
        // undecodable data failing in createSquaredBitmap. The connection is always closed in
        // finally.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return createSquaredBitmap(bitmap);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap createSquaredBitmap(Bitmap srcBmp)
    {
        if(srcBmp.getWidth() == srcBmp.getHeight()) {
            return srcBmp;
        }
        else {
            // Pads the shorter side with white and centres the image. For example, a 100x60 image
            // gives side 100, drawn at (0, 20), leaving 20-pixel white bands above and below.
            int side = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
            Bitmap dstBmp = Bitmap.createBitmap(
                    side,
                    side,
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(dstBmp);
            canvas.drawColor(Color.WHITE);
            // (side - srcBmp.getWidth()) / 2 for centred, 0 for left-aligned
            canvas.drawBitmap(srcBmp, ((side - srcBmp.getWidth()) / 2), ((side - srcBmp.getHeight()) / 2), null);
            return dstBmp;
        }
    }
}
