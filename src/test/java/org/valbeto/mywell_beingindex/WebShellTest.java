/*
 * Drives the AppWebView activity under Robolectric the way its page would. Each test builds the
 * activity after storing a session id in Host.prefs(), then reaches the WebView's clients, its
 * touch listener and the JavaScript object registered as wbiandroid through the ShadowWebView.
 * Results are read back from that shadow (last loaded URL, last evaluated script) and from the
 * activity's shadow (started intents, intent-sender requests). Scripts sent to the page are only
 * visible after the main looper is idled, which lastScript does.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The web app shell and the wbiandroid bridge, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    private AppWebView web;
    private WebView view;
    /**
     * The object the activity registered under the name wbiandroid, called here directly as the
     * page's JavaScript would call it.
     */
    private AppWebView.WBIWebViewJavaScriptInterface bridge;
    /**
     * The first URL the activity loaded, captured before any test step, so later asserts can tell
     * whether a step loaded something new.
     */
    private String startUrl;

    @Before
    public void openWithSession() {
        // The session has to be stored before the activity is built, because the very first URL is
        // expected to carry it.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ada-session").apply();
        web = Robolectric.buildActivity(AppWebView.class).setup().get();
        view = (WebView) web.findViewById(R.id.wbi_webview);
        bridge = (AppWebView.WBIWebViewJavaScriptInterface) shadow().getJavascriptInterface("wbiandroid");
        startUrl = shadow().getLastLoadedUrl();
    }

    private ShadowWebView shadow() {
        return shadowOf(view);
    }

    private String lastScript() {
        // Idling the main looper runs work posted to it, so a script the activity queues for
        // evaluation has reached the shadow before it is read; without this the previous script,
        // or null, would come back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow().getLastEvaluatedJavascript();
    }

    @Test
    public void startsFromTheSessionAndKeepsTheAppsLinks() {
        // The first load goes to the verify_session action on the server named by the wbi_url
        // string, with the stored session id as its parameter.
        assertEquals(web.getString(R.string.wbi_url) + "/api/v1/api.php?action=verify_session&session=ada-session", startUrl);
        WebViewClient client = shadow().getWebViewClient();
        // A page on the web app's host stays in the WebView: false lets the WebView load it
        // itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.valbeto.org/dashboard"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // The PDF on the app's own host is taken over (true) yet starts no activity, since the
        // next started intent checked below is the mailto one.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.valbeto.org/media/report.pdf"));
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.org"));
        Intent os = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, os.getAction());
        assertEquals("mailto:help@example.org", os.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://mswbi.dev2.example.com/"));
        assertEquals("https://mswbi.dev2.example.com/", shadowOf(web).getNextStartedActivity().getDataString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the unknown scheme takes the no-app path; the link must
        // still be taken over without a crash.
        shadowOf(web.getApplication()).checkActivities(true);
        assertTrue("no app for the link, no crash", client.shouldOverrideUrlLoading(view, "nosuchapp:open"));
    }

    @Test
    public void loadingScreenGoesAndTheOverlayFollowsProgress() {
        View loading = web.findViewById(R.id.webview_loading_screen);
        View overlay = web.findViewById(R.id.webview_page_loader_overlay);
        // Before the first page finishes, progress leaves the overlay hidden, because the full
        // loading screen covers that phase.
        shadow().getWebChromeClient().onProgressChanged(view, 50);
        assertEquals(View.GONE, overlay.getVisibility());

        // Once the first page finishes, the loading screen goes and the WebView shows; from then
        // on progress 50 shows the overlay and progress 100 hides it.
        shadow().getWebViewClient().onPageFinished(view, startUrl);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        shadow().getWebChromeClient().onProgressChanged(view, 50);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadow().getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void loadErrorOnTheAppsHostShowsTheOfflinePageWhichReloads() {
        WebViewClient client = shadow().getWebViewClient();
        // A failed script on another host, reported through the older overload, leaves the page
        // alone, so the last loaded URL is still the start URL.
        client.onReceivedError(view, -2, "offline", "https://example.org/ad.js");
        assertEquals(startUrl, shadow().getLastLoadedUrl());
        // A failed sub-resource (isForMainFrame false) on the app's own host, reported through the
        // newer overload, must not swap the page either.
        client.onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.valbeto.org/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("an image's error keeps the page", startUrl, shadow().getLastLoadedUrl());
        // A failure of a page on the app's host brings up the bundled offline page.
        client.onReceivedError(view, -2, "offline", "https://app.valbeto.org/dashboard");
        assertEquals("file:///android_asset/nointernet.html", shadow().getLastLoadedUrl());

        // The looper is idled before checking because the reload may be posted to the main thread;
        // the start URL, session and all, is expected to load again.
        bridge.reloadFromError();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startUrl, shadow().getLastLoadedUrl());
    }

    @Test
    public void bridgeKeepsTheSessionAndSendsThePushToken() {
        bridge.setAppSession("new-session");
        assertEquals("new-session", Host.prefs().getString("org.valbeto.APP_SESSION_ID", ""));

        bridge.requestPushNotificationId();
        // With no stored push token, nothing is evaluated in the page.
        assertNull("no token, no request", lastScript());
        Host.prefs().edit().putString("org.valbeto.FIREBASE_TOKEN", "tok1").apply();
        bridge.requestPushNotificationId();
        // The stored token and the session set above both go into the save_device_token URL, which
        // is passed to the page's getAjax function.
        assertTrue(lastScript().contains("getAjax('" + web.getString(R.string.wbi_url)
                + "/api/v1/api.php?action=save_device_token&apnToken=tok1&login_session=new-session&type=android'"));

        bridge.killAppSession();
        // The default "x" would come back if the key were removed, so this checks that
        // killAppSession leaves an empty string under the key.
        assertEquals("", Host.prefs().getString("org.valbeto.APP_SESSION_ID", "x"));
    }

    @Test
    public void bridgeOpensSettingsAndTheHintPicker() {
        bridge.launchAuthSettings();
        // The settings screen is expected as the next started activity.
        assertEquals(SettingsActivity.class.getName(), Host.nextScreen(web));

        bridge.requestPhoneAutofill();
        // Each hint picker is launched as an intent-sender request whose code is then fed to
        // onActivityResult; the returned Credential's id reaches the page as a quoted string
        // argument.
        assertEquals(AppWebView.RESOLVE_PHONE_HINT, shadowOf(web).getLastIntentSenderRequest().requestCode);
        web.onActivityResult(AppWebView.RESOLVE_PHONE_HINT, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+15550100").build()));
        assertTrue(lastScript().contains("performMobileAppPhoneAutofill(\"+15550100\")"));

        bridge.requestEmailAutofill();
        assertEquals(AppWebView.RESOLVE_EMAIL_HINT, shadowOf(web).getLastIntentSenderRequest().requestCode);
        web.onActivityResult(AppWebView.RESOLVE_EMAIL_HINT, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("ada@example.org").build()));
        assertTrue(lastScript().contains("performMobileAppEmailAutofill(\"ada@example.org\")"));
    }

    @Test
    public void horizontalFlingReachesThePageAsASwipe() {
        // A fling from x=600 to x=100 moves the finger leftward, which the page receives as
        // right_to_left; 100 to 600 gives left_to_right.
        fling(600, 100);
        assertTrue(lastScript().contains("performMobileAppSwipe(\"right_to_left\")"));
        fling(100, 600);
        assertTrue(lastScript().contains("performMobileAppSwipe(\"left_to_right\")"));
    }

    /**
     * Feeds the touch listener a down, five moves and an up at y=300 over 50 ms. From 600 to 100
     * the moves land at 500, 400, 300, 200 and 100, 10 ms apart, and the up comes at 50 ms.
     */
    private void fling(float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
        touch.onTouch(view, MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 5; i++) {
            touch.onTouch(view, MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 300, 0));
        }
        touch.onTouch(view, MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
