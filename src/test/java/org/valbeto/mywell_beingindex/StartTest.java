package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoSessionReachesTheWebApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), next.getComponent().getClassName());

        AppWebView web = Robolectric.buildActivity(AppWebView.class, next).setup().get();
        WebView view = (WebView) web.findViewById(R.id.wbi_webview);
        assertEquals(web.getString(R.string.wbi_url) + "/api/v1/api.php?", shadowOf(view).getLastLoadedUrl());
    }
}
