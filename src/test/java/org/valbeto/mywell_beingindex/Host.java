package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import wbiserver.WbiServer;

/** Test helpers: the WBI server stand-in where wbi_url points, the app's preferences, waiting. */
class Host {

    static WbiServer startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return new WbiServer(Arrays.asList(
                "ada@example.org correct-horse +15550100 ada-session",
                "ben@example.org battery-staple - ben-session"))
                .start(Uri.parse(app.getString(R.string.wbi_url)).getPort());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the server's answers arrive. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The class name of the next activity the screen started, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
