/*
 * Drives the two Firebase services the way the system would start them, through Robolectric's
 * service controller, and then reads what they leave behind: the token in the app's preferences
 * and a posted notification. The message test serves a PNG from a local HTTP server so the service
 * has a logo to fetch at the URL named in the message.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Push token and push messages through the Firebase Cloud Messaging stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void tokenRefreshStoresTheIssuedToken() {
        // The instance-id event intent is delivered through onStartCommand, which makes the
        // service refresh and store the token.
        Robolectric.buildService(FirebaseIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Host.prefs().getString("org.valbeto.FIREBASE_TOKEN", ""));
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheApp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 100 by 60, wider than tall, so the square-icon check below shows that the
        // service reshaped it.
        Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back to build the logo URL.
        HttpServer logoServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        logoServer.createContext("/logo.png", exchange -> {
            // The length is known up front from png.size(), so the response is sent with a fixed
            // content length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        logoServer.start();
        // stop(0) runs in finally so the server closes even if the service throws; the checks
        // below rely on the logo having been fetched within startCommand.
        try {
            Robolectric.buildService(WBIFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                    .putExtra("from", "wbi").putExtra("title", "Check in").putExtra("body", "How are you today?")
                    .putExtra("android_channel_id", "wbi_channel_01")
                    .putExtra("logo", "http://localhost:" + logoServer.getAddress().getPort() + "/logo.png"))
                    .create().startCommand(0, 1);
        } finally {
            logoServer.stop(0);
        }

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the one message.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Check in", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("How are you today?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("wbi_channel_01", notification.getChannelId());
        Bitmap icon = notification.getLargeIcon().getBitmap();
        // The assertion message says that width and height must match.
        assertEquals("squared", icon.getWidth(), icon.getHeight());

        // Sending the content intent is seen on the application's shadow, and it must start
        // MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
