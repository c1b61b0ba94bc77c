/*
 * Shows a sign-in screen with several ways back into the app: a password checked by the server,
 * the device lock screen (fingerprint or PIN), and a verification code sent by email or text
 * message. onCreate reads the auth type, session id, any pending login error and the cached phone
 * availability from shared preferences, wires each control, and may open the lock screen at once.
 * Server calls run as HttpBackgroundTask subclasses, and each one's onPostExecute turns the
 * response text into UI changes, treating a body that contains "action_success=yes" as success. A
 * correct password and a confirmed lock screen both go through alreadyAuthenticated.
 */
package org.valbeto.mywell_beingindex;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;

public class SystemCombinedAuthView extends AppCompatActivity
{
    private Button send_text_button;
    private Button show_auth_screen_button;
    private Button forgot_password_button;
    private Button validate_password_button;
    private Button send_magic_link_button;
    private ProgressBar forgot_password_button_progress;
    private ProgressBar validate_password_button_progress;
    private ProgressBar show_auth_screen_progress;
    private ProgressBar send_magic_link_button_progress;
    private TextView error_message;
    KeyguardManager keyguardManager;
    /**
     * Request code passed to startActivityForResult, so onActivityResult can recognise the
     * lock-screen result among any others.
     */
    private final static int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;
    private EditText password_input;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.combined_auth_view);

        // This preferences file holds the state shared by this activity, its listeners and its
        // tasks. Missing keys fall back to AUTH_TYPE_NONE and an empty session id.
        final SharedPreferences sp = getSharedPreferences("org.valbeto.mywell_beingindex", MODE_PRIVATE);
        int auth_type = sp.getInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_NONE);
        // Final so the anonymous listeners can capture it. The session id is read once here, so
        // the listeners keep sending this value even if the stored one changes later.
        final String current_session_id = sp.getString("org.valbeto.APP_SESSION_ID", "");

        this.error_message = (TextView) findViewById(R.id.combined_auth_error_message);

        password_input = (EditText) findViewById(R.id.password_input);
        validate_password_button = (Button) findViewById(R.id.combined_auth_continue_button);
        validate_password_button_progress = (ProgressBar) findViewById(R.id.combined_auth_continue_button_progress);
        forgot_password_button = (Button) findViewById(R.id.combined_auth_resetpw_button);
        forgot_password_button_progress = (ProgressBar) findViewById(R.id.combined_auth_resetpw_button_progress);
        show_auth_screen_button = (Button) findViewById(R.id.combined_auth_fingerpin_button);
        show_auth_screen_progress = (ProgressBar) findViewById(R.id.combined_auth_fingerpin_button_progress);
        send_magic_link_button = (Button) findViewById(R.id.combined_auth_magiclink_button);
        send_magic_link_button_progress = (ProgressBar) findViewById(R.id.combined_auth_magiclink_button_progress);
        send_text_button = (Button) findViewById(R.id.combined_auth_sendtext_button);

        validate_password_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        validatePasswordAction(current_session_id);
                    }
                }
        );
        // Continue starts disabled. The text watcher below enables it once the field holds at
        // least one character.
        WbiUtils.setButtonEnabled(validate_password_button, false);

        forgot_password_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Shows the spinner and disables the button until
                        // SendForgotPasswordTask.onPostExecute re-enables it, so repeated taps do
                        // not queue duplicate reset requests while one is in flight.
                        WbiUtils.setButtonLoading(forgot_password_button, forgot_password_button_progress, true);
                        error_message.setVisibility(View.GONE);

                        HashMap<String, String> init_params = new HashMap<String, String>();
                        init_params.put("action", "send_password_reset");
                        init_params.put("session", current_session_id);

                        SendForgotPasswordTask task = new SendForgotPasswordTask(getString(R.string.wbi_url));
                        task.execute(init_params);
                    }
                }
        );

        password_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabling depends only on the field being non-empty, so typing and then deleting
                // everything disables the button again.
                if(s.length() > 0) {
                    WbiUtils.setButtonEnabled(validate_password_button, true);
                }
                else {
                    WbiUtils.setButtonEnabled(validate_password_button, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        password_input.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionCode, KeyEvent event) {
                        // IME_MASK_ACTION keeps only the action bits, so any explicit keyboard
                        // action (Done, Go, Next and so on) submits the password and returning
                        // true consumes it. An event with no action bits, such as IME_NULL from a
                        // hardware Enter key, returns false and falls through to default handling.
                        if ((actionCode & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            validatePasswordAction(current_session_id);
                            return true;
                        }
                        return false;
                    }
                }
        );

        show_auth_screen_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        error_message.setVisibility(View.GONE);
                        // Hides any old error first, so a lock-screen attempt does not show a
                        // stale message.
                        showAuthenticationScreen();
                    }
                }
        );

        send_magic_link_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stores the delivery choice under VERIFICATION_CODE_DELIVERY ("email"
                        // here, "text" in the handler below) before starting SMSCodeVerification.
                        // finish() removes this screen so Back does not return to it.
                        SharedPreferences sp = getSharedPreferences("org.valbeto.mywell_beingindex", MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("org.valbeto.VERIFICATION_CODE_DELIVERY", "email").apply();
                        Intent i = new Intent(SystemCombinedAuthView.this, SMSCodeVerification.class);
                        startActivity(i);
                        finish();
                    }
                }
        );

        send_text_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        SharedPreferences sp = getSharedPreferences("org.valbeto.mywell_beingindex", MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("org.valbeto.VERIFICATION_CODE_DELIVERY", "text").apply();
                        Intent i = new Intent(SystemCombinedAuthView.this, SMSCodeVerification.class);
                        startActivity(i);
                        finish();
                    }
                }
        );

        // Only the finger and PIN types relabel the button; every other type keeps the label from
        // the layout.
        if (auth_type == MainActivity.AUTH_TYPE_FINGER) {
            show_auth_screen_button.setText("Use Fingerprint/PIN");
        } else if (auth_type == MainActivity.AUTH_TYPE_PIN) {
            show_auth_screen_button.setText("Use PIN");
        }

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // For finger or PIN users the lock screen opens straight away, but only if a secure
        // keyguard exists. Without one, a toast explains how to set it up and the user stays on
        // the password form.
        if (auth_type == MainActivity.AUTH_TYPE_FINGER || auth_type == MainActivity.AUTH_TYPE_PIN) {
            if (!keyguardManager.isKeyguardSecure()) {
                Toast.makeText(this,
                        "Secure lock screen isn't set up.\nGo to 'Settings -> Security -> Screen lock' to set up a lock screen",
                        Toast.LENGTH_LONG).show();
            } else {
                showAuthenticationScreen();
            }
        }

        Date now = new Date();
        long now_l = now.getTime();

        // Shows an error message stored under APP_LOGIN_ERROR_MESSAGE only if it is under 300000
        // ms (5 minutes) old. For example, stored at t and read at t+200000 it is shown, while at
        // t+400000 it is dropped. Either way both keys are cleared afterwards, so a message is
        // shown at most once.
        String login_error_message = sp.getString("org.valbeto.APP_LOGIN_ERROR_MESSAGE", "");
        if(login_error_message != null && login_error_message.length() > 0) {
            long timestamp = sp.getLong("org.valbeto.APP_LOGIN_ERROR_MESSAGE_TIME", 0L);
            if((now_l - timestamp) < 300000) {
                error_message.setText(login_error_message);
                error_message.setVisibility(View.VISIBLE);
            }
            sp.edit().putString("org.valbeto.APP_LOGIN_ERROR_MESSAGE", "").apply();
            sp.edit().putLong("org.valbeto.APP_LOGIN_ERROR_MESSAGE_TIME", 0L).apply();
        }

        String have_phone = sp.getString("org.valbeto.APP_HAVE_PHONE", "");
        long have_phone_time = sp.getLong("org.valbeto.APP_HAVE_PHONE_LAST_CHECK", 0L);
        // 432000000 ms is 5 days. If the last check is older than that, or never happened (stored
        // time 0), the server is asked again. The check time is saved right away, before any
        // reply, so a failed request is not repeated for five days either.
        if((now_l - have_phone_time) > 432000000) {
            HashMap<String, String> init_params = new HashMap<String, String>();
            init_params.put("action", "sms_available");
            init_params.put("session", current_session_id);

            CheckPhoneAvailableTask task = new CheckPhoneAvailableTask(getString(R.string.wbi_url));
            task.execute(init_params);

            sp.edit().putLong("org.valbeto.APP_HAVE_PHONE_LAST_CHECK", now_l).apply();
        }
        else {
            // Within five days the cached answer is used: a non-empty value means a phone number
            // is known, so the text-message option is shown.
            if(have_phone.length() > 0) {
                send_text_button.setVisibility(View.VISIBLE);
            }
        }
        // On the refresh path this logs the old cached value, because CheckPhoneAvailableTask has
        // not replied yet.
        Log.d("NDB - startup", "havePhone=" + have_phone);
    }

    /**
     * Called by both the Continue button and the keyboard action. An empty field sends nothing and
     * disables the button; otherwise the password goes to the server with the session id.
     */
    private void validatePasswordAction(String current_session_id)
    {
        password_input.clearFocus();
        error_message.setVisibility(View.GONE);

        String passwd = password_input.getText().toString();
        if(passwd != null && passwd.length() > 0) {
            // The spinner stays on and the button stays disabled until
            // CheckPasswordTask.onPostExecute clears them.
            WbiUtils.setButtonLoading(validate_password_button, validate_password_button_progress, true);

            HashMap<String, String> init_params = new HashMap<String, String>();
            init_params.put("action", "verify_password");
            init_params.put("session", current_session_id);
            init_params.put("password", passwd);

            CheckPasswordTask task = new CheckPasswordTask(getString(R.string.wbi_url));
            task.execute(init_params);
        }
        else {
            WbiUtils.setButtonEnabled(validate_password_button, false);
        }
    }

    /**
     * Ends sign-in by opening AppWebView and finishing this activity, so Back does not return to
     * the sign-in screen.
     */
    private void alreadyAuthenticated()
    {
        final Intent intent = new Intent(this, AppWebView.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * createConfirmDeviceCredentialIntent returns null when no secure lock screen is set up, and
     * then nothing happens.
     */
    private void showAuthenticationScreen() {
        // Confirm Credentials screen with the system's default title and description
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // Challenge completed
            if (resultCode == RESULT_OK) {
                alreadyAuthenticated();
            } else {
                // The user canceled or didn't complete the lock screen
                // operation. Go to error/cancellation flow.
                if( resultCode == RESULT_CANCELED ) {
                    // On a cancel the button is shown again so the user can retry. Any
                    // other non-OK code gets the toast instead.
                    show_auth_screen_button.setVisibility(View.VISIBLE);
                }
                else {
                    // Reached for any result code other than OK or CANCELED.
                    Toast.makeText(this, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * On reply, stops the magic-link spinner, then shows a confirmation toast on success, or the
     * inline error on a null or unsuccessful response.
     */
    class SendMagicLinkTask extends HttpBackgroundTask
    {
        public SendMagicLinkTask (String url)
        {
            super(url);
        }

        @Override
        protected void onPostExecute(String result)
        {
            WbiUtils.setButtonLoading(send_magic_link_button, send_magic_link_button_progress, false);

            Log.d("NDB - http", "result="+result);
            if(result != null && result.contains("action_success=yes")) {
                Toast.makeText(SystemCombinedAuthView.this, "Magic link verification email has been sent to you. Once you receive it click the link to login.",
                        Toast.LENGTH_LONG).show();
            }
            else {
                error_message.setText("Error occured while sending magic link verification email, please try again.");
                error_message.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the cached phone availability and shows the text-message button when the server
     * reports a phone.
     */
    class CheckPhoneAvailableTask extends HttpBackgroundTask
    {
        public CheckPhoneAvailableTask (String url)
        {
            super(url);
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d("NDB - http", "result="+result);
            String have_phone = "";
            if(result != null && result.contains("available=yes")) {
                // The response is treated as a query string, such as "available=yes&phone=...".
                // Putting a placeholder URL in front lets Uri split it into parameters; a missing
                // "phone" parameter yields null.
                Uri uri = Uri.parse("http://return-data/?" + result);
                have_phone = uri.getQueryParameter("phone");
            }
            SharedPreferences sp = getSharedPreferences("org.valbeto.mywell_beingindex", MODE_PRIVATE);
            // Saves the answer (empty when unavailable or on failure), so onCreate's cached branch
            // uses it for the next five days.
            sp.edit().putString("org.valbeto.APP_HAVE_PHONE", have_phone).apply();

            if(have_phone != null && have_phone.length() > 0) {
                send_text_button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On reply, re-enables the reset button and hides its spinner, then confirms by toast or shows
     * the inline error.
     */
    class SendForgotPasswordTask extends HttpBackgroundTask
    {
        public SendForgotPasswordTask (String url)
        {
            super(url);
        }

        @Override
        protected void onPostExecute(String result)
        {
            WbiUtils.setButtonLoading(forgot_password_button, forgot_password_button_progress, false);
            Log.d("NDB - http", "result="+result);
            if(result != null && result.contains("action_success=yes")) {
                Toast.makeText(SystemCombinedAuthView.this, "Password reset email has been sent to you.",
                        Toast.LENGTH_LONG).show();
            }
            else {
                error_message.setText("Error occured while sending password reset email, please try again.");
                error_message.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On reply, re-enables Continue. Success leads to AppWebView; any other result, including a
     * null from a failed request, is reported as "Incorrect password".
     */
    class CheckPasswordTask extends HttpBackgroundTask
    {
        public CheckPasswordTask (String url)
        {
            super(url);
        }

        @Override
        protected void onPostExecute(String result)
        {
            WbiUtils.setButtonLoading(validate_password_button, validate_password_button_progress, false);
            if(result != null && result.contains("action_success=yes")) {
                alreadyAuthenticated();
            }
            else {
                error_message.setText("Incorrect password");
                error_message.setVisibility(View.VISIBLE);
            }
        }
    }
}
