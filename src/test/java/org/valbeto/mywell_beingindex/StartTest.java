/*
 * Launches MainActivity with Robolectric as the launcher would, then follows the intent it starts
 * into AppWebView and reads the URL the web view loads. Three cases are covered: the first start,
 * a stored session, and deep links. For deep links, MainActivity stores the link and AppWebView
 * appends it to its start URL as a query parameter.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * An explicit launcher intent for MainActivity, built the same way as in Launch.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void launcherWithNoSessionReachesTheWebApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), next.getComponent().getClassName());
        // Without a session, the email type is stored and the web app opens.
        assertEquals(MainActivity.AUTH_TYPE_EMAIL, Host.prefs().getInt("org.valbeto.AUTH_TYPE", 0));

        AppWebView web = Robolectric.buildActivity(AppWebView.class, next).setup().get();
        WebView view = (WebView) web.findViewById(R.id.wbi_webview);
        // With no link pending, the start URL ends with an empty query.
        assertEquals(web.getString(R.string.wbi_url) + "/api/v1/api.php?", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void storedSessionOpensTheUnlockScreen() {
        // A stored session sends the user to the unlock screen instead of the web app.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ada-session").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertEquals(SystemCombinedAuthView.class.getName(), Host.nextScreen(main));
    }

    /** Each kind of link is stored by MainActivity and handed on by AppWebView on its start URL. */
    @Test
    public void deepLinksAreHandedOnToTheWebApp() {
        // Each pair holds a link and the expected query after the question mark; redirect and
        // landing-page links are passed whole and URL-encoded, while a short link passes only its
        // path.
        String[][] links = {
                {"https://app.valbeto.org/join?invite_code=AB12", "&load_invite_code=AB12"},
                {"https://app.valbeto.org/join?code=CD34", "&load_invite_code=CD34"},
                {"https://mywbi.org/spring", "&load_short_url=%2Fspring"},
                {"https://app.valbeto.org/reset-password?id=r1", "&load_reset_password=r1"},
                {"https://app.valbeto.org/r?to=survey", "&load_redirect=https%3A%2F%2Fapp.valbeto.org%2Fr%3Fto%3Dsurvey"},
                {"https://app.valbeto.org/landing-page/team", "&load_landing_page=https%3A%2F%2Fapp.valbeto.org%2Flanding-page%2Fteam"},
        };
        for (String[] link : links) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher().setData(Uri.parse(link[0]))).setup().get();
            // A split limit of 2 keeps everything after the first question mark.
            assertEquals(link[1], startUrl(shadowOf(main).getNextStartedActivity()).split("\\?", 2)[1]);
        }
        // A fresh AppWebView with an empty intent gets an empty query, which shows that the
        // previous link was used up.
        assertTrue("each link is used once", startUrl(new Intent()).endsWith("/api/v1/api.php?"));

        // A link that reaches MainActivity as a new intent before it starts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).create()
                .newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0][0]))).start().resume();
        // A link delivered through newIntent is handed on the same way as one carried in the
        // launch intent.
        assertEquals(links[0][1], startUrl(shadowOf(main.get()).getNextStartedActivity()).split("\\?", 2)[1]);
    }

    /**
     * Builds AppWebView with the given intent and returns the URL its web view last loaded;
     * building the screen also uses up any stored link.
     */
    private static String startUrl(Intent intent) {
        AppWebView web = Robolectric.buildActivity(AppWebView.class, intent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.wbi_webview)).getLastLoadedUrl();
    }
}
