/*
 * Hosts the app's web content in one WebView and links it to native features. onCreate builds the
 * start URL from a stored session id plus at most one pending deep-link value from shared
 * preferences, clears that value so it is used once, and loads the URL. Page scripts call back
 * through the "wbiandroid" interface to store or clear the session, register the push token,
 * reload, open settings, or ask for phone and email hints. Hint picker results and horizontal
 * flings go back into the page as small JavaScript snippets run on the WebView's thread. The view
 * client keeps the app's own hosts inside the WebView and hands other links to the system, while
 * the loading screen and progress overlay follow page loading.
 */
package org.valbeto.mywell_beingindex;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Registers itself as the connection callback and failure listener of each credentials client
 * built in getCredentialApiClient; all three callbacks are empty.
 */
public class AppWebView extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private WebView appWebView;
    private ConstraintLayout webViewLoadingScreen;
    private RelativeLayout pageLoaderOverlay;
    /**
     * The URL loaded at startup, kept so reloadFromError can return to the same session and
     * deep-link target.
     */
    private String initialPageURL;
    /**
     * The detector passes fling events to swipeGestureListener; both are created after the first
     * load starts and only observe touches.
     */
    private SwipeGestureListener swipeGestureListener;
    private GestureDetector gestureDetector;

    /**
     * Request codes passed to startIntentSenderForResult so onActivityResult can tell a phone hint
     * result from an email hint result; the two must stay distinct.
     */
    public static final int RESOLVE_PHONE_HINT   = 39484;
    public static final int RESOLVE_EMAIL_HINT   = 39485;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_webview);

        // The full-screen loader stays visible until the first onPageFinished hides it.
        webViewLoadingScreen = (ConstraintLayout) findViewById(R.id.webview_loading_screen);
        webViewLoadingScreen.setVisibility(View.VISIBLE);

        // The thinner overlay is used only for later page loads, driven by onProgressChanged.
        pageLoaderOverlay = (RelativeLayout) findViewById(R.id.webview_page_loader_overlay);

        // The same preferences file is read and written by MainActivity, FirebaseIDService and the
        // JavaScript interface below, which share the session, token and deep-link keys through
        // it.
        final SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
        String load_session_app_id = sharedPreferences.getString("org.valbeto.APP_SESSION_ID", "");
        final boolean logout = sharedPreferences.getBoolean("org.valbeto.WEBVIEW_LOGOUT", false);

        //applying the settings
        appWebView = (WebView) findViewById(R.id.wbi_webview);
        appWebView.setWebViewClient(new WBIWebViewClient());
        appWebView.setWebChromeClient(new WBIWebChromeClient());

        // Cache and history are wiped on every creation, so each launch fetches the page from the
        // network rather than from cache.
        appWebView.clearCache(true);
        appWebView.clearHistory();

        // Scripts and DOM storage must be on for the web app and for the "wbiandroid" bridge to be
        // callable.
        appWebView.getSettings().setJavaScriptEnabled(true);
        appWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        appWebView.getSettings().setDomStorageEnabled(true);

        String current_user_agent = appWebView.getSettings().getUserAgentString();
        // The app's marker string is appended to the default agent, so requests from this WebView
        // carry both.
        appWebView.getSettings().setUserAgentString(current_user_agent + this.getString(R.string.user_agent));

        // Exposes the interface to page scripts as window.wbiandroid; only methods annotated with
        // @JavascriptInterface can be called from the page.
        appWebView.addJavascriptInterface(new WBIWebViewJavaScriptInterface(this), "wbiandroid");

        // With a stored session the start URL asks the server to verify it; otherwise the bare
        // endpoint is used. That form ends in "?" so the "&" parameters added below still make a
        // valid query.
        if (load_session_app_id.length()>0)
        {
            initialPageURL = this.getString(R.string.wbi_url)+"/api/v1/api.php?action=verify_session&session="+load_session_app_id;
        } else {
            initialPageURL = this.getString(R.string.wbi_url)+"/api/v1/api.php?";
        }

        // Pending deep-link values are checked in priority order: invite code, then short URL,
        // then reset-password, redirect and landing page. Only the first non-empty one is added.
        String invite_code = sharedPreferences.getString("org.valbeto.LOAD_INVITE_CODE", "");
        String short_url = sharedPreferences.getString("org.valbeto.LOAD_SHORT_URL", "");
        if (invite_code.length()>0)
        {
            // Cleared before use so the same deep link is not replayed on the next launch.
            sharedPreferences.edit().putString("org.valbeto.LOAD_INVITE_CODE", "").apply();
            try {
                // URL-encoded so characters such as "&" or "=" in the value cannot split the
                // query; if the encoding exception is thrown, the parameter is left out.
                initialPageURL = initialPageURL+"&load_invite_code="+ URLEncoder.encode(invite_code, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else if (short_url.length()>0)
        {
            sharedPreferences.edit().putString("org.valbeto.LOAD_SHORT_URL", "").apply();
            try {
                initialPageURL = initialPageURL+"&load_short_url="+ URLEncoder.encode(short_url, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // Example: a stored LOAD_REDIRECT value of "a b" adds "&load_redirect=a+b". The key is
            // lowercased with Locale.ROOT so the parameter name does not change with the device
            // locale.
            for (String link : new String[]{"RESET_PASSWORD", "REDIRECT", "LANDING_PAGE"}) {
                String value = sharedPreferences.getString("org.valbeto.LOAD_"+link, "");
                if (value.length()>0)
                {
                    sharedPreferences.edit().putString("org.valbeto.LOAD_"+link, "").apply();
                    try {
                        initialPageURL = initialPageURL+"&load_"+link.toLowerCase(Locale.ROOT)+"="+ URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Stops at the first non-empty key, so at most one deep-link parameter is
                    // sent. Later keys stay stored, untouched, for a later launch.
                    break;
                }
            }
        }

        appWebView.loadUrl(initialPageURL);

        swipeGestureListener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(this, swipeGestureListener);
        // Touches are copied to the gesture detector, but false is returned so the WebView still
        // scrolls and handles taps itself.
        appWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK carries a Credential whose id is the chosen phone number or email;
        // cancelled pickers and other request codes do nothing beyond the superclass call.
        switch (requestCode) {
            case RESOLVE_PHONE_HINT:
                if (resultCode == RESULT_OK) {
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    String phone = credential.getId();
                    sendPhoneSelectionToWebView(phone);
                }
                break;
            case RESOLVE_EMAIL_HINT:
                if (resultCode == RESULT_OK) {
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    String email = credential.getId();
                    sendEmailSelectionToWebView(email);
                }
                break;
        }
    }

    /**
     * Builds a hint request for email addresses and launches the system picker; the choice comes
     * back to onActivityResult under RESOLVE_EMAIL_HINT. A failed launch is only logged, so the
     * page gets no reply.
     */
    private void requestEmailHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setEmailAddressIdentifierSupported(true)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                getCredentialApiClient(), hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(),  RESOLVE_EMAIL_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("EmailHint", "Could not start hint picker Intent", e);
        }
    }

    /**
     * Same flow as requestEmailHint, but for phone numbers, with results under RESOLVE_PHONE_HINT.
     */
    private void requestPhoneHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                getCredentialApiClient(), hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(),  RESOLVE_PHONE_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("PhoneHint", "Could not start hint picker Intent", e);
        }
    }

    /**
     * Builds a new credentials client on each call, with this activity registered for its
     * connection callbacks.
     */
    private GoogleApiClient getCredentialApiClient()
    {
        return new GoogleApiClient.Builder(getBaseContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Passes a non-empty phone number to the page's performMobileAppPhoneAutofill when the page
     * defines it; the typeof check keeps pages without that function from throwing.
     * evaluateJavascript is used from KitKat on, and a javascript: URL before that.
     */
    private void sendPhoneSelectionToWebView(final String phone)
    {
        if (phone!=null && phone.length()>0)
        {
            appWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The value is placed between double quotes in the script text.
                    String javascriptToRun =  "if (typeof performMobileAppPhoneAutofill !== 'undefined'){  performMobileAppPhoneAutofill(\""+phone+"\");} ";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        appWebView.evaluateJavascript(javascriptToRun, null);
                    }
                    else {
                        appWebView.loadUrl("javascript:"+javascriptToRun);
                    }
                }
            });
        }
    }

    /**
     * Same flow as sendPhoneSelectionToWebView, calling the page's performMobileAppEmailAutofill
     * with a non-empty email.
     */
    private void sendEmailSelectionToWebView(final String email)
    {
        if (email!=null && email.length()>0)
        {
            appWebView.post(new Runnable() {
                @Override
                public void run() {

                    String javascriptToRun =  "if (typeof performMobileAppEmailAutofill !== 'undefined'){  performMobileAppEmailAutofill(\""+email+"\");} ";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        appWebView.evaluateJavascript(javascriptToRun, null);
                    }
                    else {
                        appWebView.loadUrl("javascript:"+javascriptToRun);
                    }
                }
            });
        }
    }

    /**
     * Page scripts call these methods on a WebView background thread, so methods that touch the
     * WebView post their work to it, while preference writes run directly.
     */
    public class WBIWebViewJavaScriptInterface {

        private Context context;

        public WBIWebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        /**
         * Stores the id the page reports, so the next onCreate asks the server to verify it and
         * MainActivity routes to SystemCombinedAuthView.
         */
        @JavascriptInterface
        public void setAppSession(final String app_session_id) {

            Log.d("NDB setAppSession", "app_session_id received");

            SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("org.valbeto.APP_SESSION_ID", app_session_id).apply();

        }

        /**
         * The session is set to an empty string rather than removed, which the length checks
         * elsewhere treat as no session.
         */
        @JavascriptInterface
        public void killAppSession() {

            SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("org.valbeto.APP_SESSION_ID", "");
            editor.apply();

        }

        /**
         * Sends the stored push token together with the session to the server, but only when both
         * are non-empty; if either is missing, nothing is sent.
         */
        @JavascriptInterface
        public void requestPushNotificationId() {

            SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
            final String firebase_token = sharedPreferences.getString("org.valbeto.FIREBASE_TOKEN", "");
            final String app_session_id = sharedPreferences.getString("org.valbeto.APP_SESSION_ID", "");
            Log.d("NDB req push", "Requesting push 1:"+(firebase_token.length()>0)+" -- 2:"+(app_session_id.length()>0));
            if (firebase_token.length()>0 && app_session_id.length()>0)
            {
                appWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        // The request is made from within the page by XMLHttpRequest rather than
                        // from native code; errors are swallowed and the response is only logged
                        // to the console.
                        String javascriptToRun =  "function getAjax(url, success) {  " +
                                " try{" +
                                "     var xhr = window.XMLHttpRequest ? new XMLHttpRequest() : new ActiveXObject('Microsoft.XMLHTTP');" +
                                "     xhr.open('GET', url);" +
                                "     xhr.onreadystatechange = function() { if (xhr.readyState>3 && xhr.status==200) success(xhr.responseText); };" +
                                "     xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');" +
                                "     xhr.send();" +
                                "     return xhr; " +
                                "  }catch(e){}" +
                                "} getAjax('"+getString(R.string.wbi_url)+"/api/v1/api.php?action=save_device_token&apnToken="+firebase_token+"&login_session="+app_session_id+"&type=android', function(data){ console.log(data); });";

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            appWebView.evaluateJavascript(javascriptToRun, null);
                        }
                        else {
                            appWebView.loadUrl("javascript:"+javascriptToRun);
                        }
                    }
                });
            }

        }

        /**
         * Reloads initialPageURL on the WebView's thread, with any deep-link parameter already
         * used, and falls back to the bare endpoint if that URL is null.
         */
        @JavascriptInterface
        public void reloadFromError() {

            appWebView.post(new Runnable() {
                @Override
                public void run() {

                    if(initialPageURL!=null)
                    {
                        appWebView.loadUrl(initialPageURL);
                    }
                    else
                    {
                        appWebView.loadUrl(getString(R.string.wbi_url)+"/api/v1/api.php");
                    }

                }
            });
        }

        /**
         * Opens SettingsActivity on top of this activity without finishing it.
         */
        @JavascriptInterface
        public void launchAuthSettings() {

            Intent intent = new Intent(AppWebView.this, SettingsActivity.class);
            AppWebView.this.startActivity(intent);
        }

        /**
         * Starts the native picker; the chosen value returns through onActivityResult to the
         * page's autofill function.
         */
        @JavascriptInterface
        public void requestPhoneAutofill() {

            requestPhoneHint();
        }

        @JavascriptInterface
        public void requestEmailAutofill() {

            requestEmailHint();
        }

    }

    /**
     * Sends a swipe direction to the page's performMobileAppSwipe when the page defines it, on the
     * WebView's thread.
     */
    private void performMobileAppSwipe(final String direction)
    {
        appWebView.post(new Runnable() {
            @Override
            public void run() {
                String javascriptToRun =  "if (typeof performMobileAppSwipe !== 'undefined'){  performMobileAppSwipe(\""+direction+"\");} ";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    appWebView.evaluateJavascript(javascriptToRun, null);
                }
                else {
                    appWebView.loadUrl("javascript:"+javascriptToRun);
                }
            }
        });
    }

    public class WBIWebViewClient extends WebViewClient {

        /**
         * Both overloads lead to handleURL: this String form is used below API 24, and the request
         * form from API 24 on.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // SDK < API24
            return handleURL(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // SDK >= API24
            return handleURL(request.getUrl().toString());
        }

        /**
         * Returns false, letting the WebView load the URL, only for the app's own hosts and only
         * when the URL has neither "target=_blank" nor "/media/". Anything else, including other
         * schemes, becomes an ACTION_VIEW intent. Example: a link on an app host whose path has
         * "/media/" opens in an external app.
         */
        private boolean handleURL(String url) {

            if (url != null && isAppHost(Uri.parse(url).getHost()) && !url.contains("target=_blank") && !url.contains("/media/")) {
                return false;
            } else {
                // Otherwise allow the OS to handle things like tel, mailto, etc.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    appWebView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app takes the link, so the view stays where it is.
                }
                // True is returned even when no activity took the intent, so the WebView never
                // loads such links itself.
                return true;
            }
        }

        /**
         * A case-insensitive match for subdomains of the main domain, plus the development host
         * and its subdomains. The bare main domain does not match, since only its dotted suffix is
         * tested.
         */
        private boolean isAppHost(String host) {
            if (host == null) {
                return false;
            }
            String lowerHost = host.toLowerCase(Locale.ROOT);
            return lowerHost.endsWith(".valbeto.org") || lowerHost.equals("mswbi.dev2") || lowerHost.endsWith(".mswbi.dev2");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures reach handleError; failed subresources such as images are
            // ignored.
            if (!request.isForMainFrame()) {
                return;
            }

            Uri uri = request.getUrl();
            handleError(view, error.getErrorCode(), error.getDescription().toString(), uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-platform overload; it passes each reported failure to handleError without a
            // frame check.
            super.onReceivedError(view, errorCode, description, failingUrl);

            Uri uri = Uri.parse(failingUrl);
            handleError(view, errorCode, description, uri);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // The first finished page swaps the startup loader for the WebView; the visibility
            // check makes later finishes do nothing.
            if (webViewLoadingScreen.getVisibility()!=View.GONE)
            {
                webViewLoadingScreen.setVisibility(View.GONE);
                appWebView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Replaces the page with the bundled offline asset only when the failing host contains the
         * main domain name. This substring test is looser than isAppHost and also matches the bare
         * domain, while failures on the development host are left to the WebView.
         */
        private void handleError(WebView view, int errorCode, String description, Uri uri) {

            final String host = uri.getHost();
            if (host != null && host.contains("valbeto.org"))
            {
                Log.d("NDB - webview error", "errorCode="+errorCode+" - description="+description+" - host="+host);
                appWebView.loadUrl("file:///android_asset/nointernet.html");
            }
        }
    }

    public class WBIWebChromeClient extends WebChromeClient {

        public WBIWebChromeClient(){
            super();
        }

        /**
         * Shows the overlay while progress is below 100 and hides it at 100, but only once the
         * startup loader is gone, so the first load shows only the full-screen loader.
         */
        public void onProgressChanged (WebView view, int newProgress) {

            if (webViewLoadingScreen.getVisibility() == View.GONE)
            {
                if (newProgress==100)
                {
                    pageLoaderOverlay.setVisibility(View.GONE);
                }
                else
                {
                    pageLoaderOverlay.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1!=null && e2!=null)
            {
                // Multi-touch gestures such as pinches are not treated as swipes.
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                } else {
                    try {
                        float originX = e1.getX();
                        float destinationX = e2.getX();
                        // A fling counts when horizontal travel exceeds 100 px and horizontal
                        // speed exceeds 800 px/s. Example: start x 600, end x 450, velocity -1200
                        // gives 150 > 100 and 1200 > 800, so "right_to_left" is sent and the fling
                        // is consumed.
                        if(originX - destinationX > 100 && Math.abs(velocityX) > 800) {

                            performMobileAppSwipe("right_to_left");

                            return true;
                        }
                        else if (destinationX - originX > 100 && Math.abs(velocityX) > 800){

                            // Only swipes starting near the left edge are forwarded
                            if(originX<200)
                            {
                                performMobileAppSwipe("left_to_right");
                            }

                            // True is returned even when the start point is too far right to
                            // forward, so the fling is consumed and nothing is sent.
                            return true;
                        }
                    } catch(Exception e) {}
                }
            }

            // Reached for short, slow or null-event flings, and when reading coordinates throws.
            return false;
        }
    }

}
