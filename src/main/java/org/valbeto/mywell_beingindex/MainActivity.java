/*
 * Serves as the launch and deep-link entry point. It shows a splash layout, lets the Branch SDK
 * resolve the incoming link in onStart, and turns link data into pending keys in shared
 * preferences for AppWebView to use on its next start. After the link is handled,
 * performAppLoading routes the user: a pending magic link is checked with the server in a
 * background task, a stored session goes to SystemCombinedAuthView, and otherwise AppWebView opens
 * directly. Session, auth type and login error values written here share the preferences file that
 * AppWebView uses.
 */
package org.valbeto.mywell_beingindex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    final Context context = this;
    private String splash_message;
    /**
     * Values stored under AUTH_TYPE; NONE is only the default for a missing key, and
     * performAppLoading replaces it with EMAIL.
     */
    public static final int AUTH_TYPE_NONE = 0;
    public static final int AUTH_TYPE_EMAIL = 1;
    public static final int AUTH_TYPE_FINGER = 2;
    public static final int AUTH_TYPE_PIN = 3;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent reaching an instance that is not the task root means the app
        // already runs in that task; finishing keeps the existing screens instead of restarting
        // the flow.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction()!= null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(R.layout.splash_loading);
    }

    /**
     * Priority order: pending magic link, then stored session, then the plain web view. In the
     * magic-link branch this activity stays open until ValidateMagicLink decides where to go.
     */
    private void performAppLoading()
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);

        int authType = sharedPreferences.getInt("org.valbeto.AUTH_TYPE", AUTH_TYPE_NONE);
        String session_id = sharedPreferences.getString("org.valbeto.APP_SESSION_ID", "");

        if (authType==AUTH_TYPE_NONE)
        {
            sharedPreferences.edit().putInt("org.valbeto.AUTH_TYPE", AUTH_TYPE_EMAIL).apply();
        }

        String load_magic_link = sharedPreferences.getString("org.valbeto.LOAD_MAGIC_LINK", "");
        String load_reset_password = sharedPreferences.getString("org.valbeto.LOAD_RESET_PASSWORD", "");

        if (load_magic_link!=null && load_magic_link.length()>0)
        {

            HashMap<String, String> postDataParams = new HashMap<String, String>();

            postDataParams.put("action", "verify_magic_link");
            postDataParams.put("magic_link_id", load_magic_link);
            // The current session id, possibly empty, is sent along with the magic link.
            postDataParams.put("current_session_id", session_id);

            Log.d("WBI - NDB", "Validate Magic Link Data:"+postDataParams.keySet().toString());

            // The task posts to the configured base URL, and its reply arrives in
            // ValidateMagicLink.onPostExecute.
            ValidateMagicLink performBackgroundTask = new ValidateMagicLink(this.getString(R.string.wbi_url));
            performBackgroundTask.execute(postDataParams);

            // Cleared just after the task starts, so when the failure path calls performAppLoading
            // again it skips this branch and does not loop.
            sharedPreferences.edit().putString("org.valbeto.LOAD_MAGIC_LINK", "").apply(); // Reset the magic link.

        } else if (session_id.length()>0)
        {
            // A stored session shows the combined auth screen first; finish removes this splash
            // from the back stack.
            Intent intent = new Intent(MainActivity.this, SystemCombinedAuthView.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
        else
        {
            // With no session, the web view loads the bare endpoint plus any pending deep-link
            // parameter.
            Intent intent = new Intent(MainActivity.this, AppWebView.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Branch object
        Branch.enableCookieBasedMatching("app.link");

        // Initialising in onStart means each return to the foreground, including after
        // onNewIntent, reads the link from the current intent.
        Branch branch = Branch.getAutoInstance(this);
        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Whether or not Branch succeeds, the callback ends in performAppLoading, so
                // routing happens only after link data is stored.
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                    // params will be empty if no data found

                    String invite_code = referringParams.optString("invite_code", "");
                    // With no invite_code in the link data, the original URL in "+non_branch_link"
                    // is parsed instead; that call may also store other pending link keys.
                    if (invite_code==null || invite_code.length()==0)
                    {
                        String non_branch_link = referringParams.optString("+non_branch_link", "");
                        invite_code = processNonBranchLink(non_branch_link);
                    }
                    if (invite_code != null && invite_code.length()>0)
                    {
                        getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_INVITE_CODE", invite_code).apply();
                    }
                } else {
                    Log.i("WBI - NDB DEBUG", error.getMessage());

                    // On a Branch error, the raw intent data URI is parsed the same way as a
                    // fallback.
                    Intent received_intent = getIntent();
                    if (received_intent != null)
                    {
                        Uri intent_data = received_intent.getData();
                        if (intent_data != null)
                        {
                            String invite_code = processNonBranchLink(intent_data.toString());
                            if (invite_code != null && invite_code.length()>0)
                            {
                                getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_INVITE_CODE", invite_code).apply();
                            }
                        }
                    }

                }

                performAppLoading();
            }
        }, this.getIntent().getData(), this);

    }

    /**
     * Classifies a URL by the first substring test it passes. An invite code is returned only for
     * the first two cases; the others store their value for AppWebView and return null. Order
     * matters: a URL with "invite_code=" also contains "code=", so it is tested first, and
     * "...?invite_code=AB12" returns AB12.
     */
    private String processNonBranchLink(String url_string)
    {
        String invite_code = null;
        if (url_string.contains("invite_code="))
        {
            Uri uri = Uri.parse(url_string);
            invite_code = uri.getQueryParameter("invite_code");
        } else if (url_string.contains("code="))
        {
            Uri uri = Uri.parse(url_string);
            invite_code = uri.getQueryParameter("code");
        } else if (url_string.contains("verify-code?id="))
        {
            Uri uri = Uri.parse(url_string);
            // magic link login
            String magic_link_id = uri.getQueryParameter("id");
            if (magic_link_id!=null && magic_link_id.length()>0)
            {
                getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_MAGIC_LINK", magic_link_id).apply();
            }
        } else if (url_string.contains("mywbi.org/"))
        {
            Uri uri = Uri.parse(url_string);
            String path = uri.getPath();
            if (path!=null && path.length()>0 && !path.equals("/"))
            {
                // Any path other than the root is stored as-is, leading slash included, for
                // example "/xyz".
                getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_SHORT_URL", path).apply();
            }
        } else if (url_string.contains("reset-password?id="))
        {
            Uri uri = Uri.parse(url_string);
            String reset_password_id = uri.getQueryParameter("id");
            if (reset_password_id!=null && reset_password_id.length()>0)
            {
                getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_RESET_PASSWORD", reset_password_id).apply();
            }
        } else if (url_string.contains("/r?"))
        {
            // Redirect and landing-page links store the whole URL, not one parameter.
            getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_REDIRECT", url_string).apply();
        } else if (url_string.contains("/landing-page/"))
        {
            getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE).edit().putString("org.valbeto.LOAD_LANDING_PAGE", url_string).apply();
        }

        return invite_code;
    }

    /**
     * Without setIntent, getIntent in onStart would still return the intent that first created the
     * activity.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Must set the intent to detect data
        setIntent(intent);
    }

    /**
     * Handles the server reply to verify_magic_link. The reply is read as a query string by
     * placing it after a placeholder URL.
     */
    class ValidateMagicLink extends HttpBackgroundTask {

        public ValidateMagicLink(String wbi_url) {
            super(wbi_url);
        }

        @Override
        protected void onPostExecute(String result){

            Log.d("NDB - http", "result received");

            // Example: "action_success=yes&app_session_id=S1" stores S1, and AppWebView then
            // verifies it through its start URL.
            if (result!=null && result.contains("action_success=yes") )
            {
                final Uri uri = Uri.parse("http://return-data/?"+result);
                final String app_session_id = uri.getQueryParameter("app_session_id");

                Log.i("WBI - NDB", "app_session_id received");

                SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("org.valbeto.APP_SESSION_ID", app_session_id).apply();

                Intent intent = new Intent(MainActivity.this, AppWebView.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
            else
            {
                // On failure, the error parameter and the current time in milliseconds are stored,
                // and routing runs again; the magic-link key is already empty, so it goes to the
                // session or web view branch.
                final Uri uri = Uri.parse("http://return-data/?"+result);
                final String error = uri.getQueryParameter("error");

                SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("org.valbeto.APP_LOGIN_ERROR_MESSAGE", error).apply();

                Date now = new Date();
                sharedPreferences.edit().putLong("org.valbeto.APP_LOGIN_ERROR_MESSAGE_TIME", now.getTime()).apply();
                MainActivity.this.performAppLoading();
            }

        }

    }

    /**
     * Hashes the text's bytes in the platform default charset and returns the digest as Base64;
     * the DEFAULT flag adds a trailing line break.
     */
    public static String SHA256 (String text) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes());

        byte[] digest = md.digest();
        return Base64.encodeToString(digest, Base64.DEFAULT);
    }

}
