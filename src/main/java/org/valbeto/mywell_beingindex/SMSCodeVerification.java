/*
 * Runs the step where the user enters a one-time code sent to them by text or by email, and posts
 * that code to the server for checking. On creation it reads the session id, phone label and
 * delivery method from shared preferences, registers a receiver for the SMS Retriever and requests
 * the first code; the resend button calls the same request. Each request runs in an
 * HttpBackgroundTask subclass whose onPostExecute updates the loading state and error text. A code
 * read from an incoming SMS comes back through OTPReceiveListener and fills the input. A
 * successful verification opens AppWebView and closes this screen.
 */
package org.valbeto.mywell_beingindex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSCodeVerification extends AppCompatActivity implements OTPReceiveListener {

    private TextView errorMessage;
    private TextView smsLabel;
    private EditText codeInput;
    private Button continueButton;
    private ProgressBar continueButtonProgress;
    private Button cancelButton;
    private Button resendButton;
    private ProgressBar resendButtonProgress;

    /**
     * Set on the first send reply so that the resend button is scheduled to appear only once,
     * whichever delivery path replied.
     */
    private boolean performedFirstSMSSend = false;

    private String current_session_id;
    /**
     * Anything other than "email" is treated as SMS delivery.
     */
    private String code_delivery_method = "text";
    private WbiSMSBroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smscode_verification);

        errorMessage = (TextView) findViewById(R.id.sms_verification_error_message);
        smsLabel = (TextView) findViewById(R.id.smsLabelMain);
        codeInput = (EditText) findViewById(R.id.sms_code_input);
        continueButton = (Button) findViewById(R.id.sms_verification_continue_button);
        continueButtonProgress = (ProgressBar) findViewById(R.id.sms_verification_continue_button_progress);
        cancelButton = (Button) findViewById(R.id.sms_verification_cancel_button);
        resendButton = (Button) findViewById(R.id.sms_resend_button);
        resendButtonProgress = (ProgressBar) findViewById(R.id.sms_resend_button_progress);

        // Missing keys fall back to "" for phone and session and to "text" for delivery, so an
        // unset session id is still posted, as an empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
        String havePhone = sharedPreferences.getString("org.valbeto.APP_HAVE_PHONE", "");
        current_session_id = sharedPreferences.getString("org.valbeto.APP_SESSION_ID", "");
        code_delivery_method = sharedPreferences.getString("org.valbeto.VERIFICATION_CODE_DELIVERY", "text");

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Continue stays enabled exactly while the field has at least one character; this
                // also runs when onOTPReceived sets the text.
                if (codeInput.getText().length() > 0) {
                    WbiUtils.setButtonEnabled(continueButton, true);
                } else {
                    WbiUtils.setButtonEnabled(continueButton, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The mask keeps only the action bits, so Done (6) or Go (2) submits, while an
                // unspecified action (0) falls through and returns false so default handling runs.
                if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                    processContinueAction(current_session_id);
                    return true;
                }
                return false;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processContinueAction(current_session_id);

            }
        });
        // Starts disabled because the field is empty and the watcher only reacts to later edits.
        WbiUtils.setButtonEnabled(continueButton, false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to SystemCombinedAuthView and finishes this activity so Back does not
                // return to the code screen.
                Intent intent = new Intent(SMSCodeVerification.this, SystemCombinedAuthView.class);
                SMSCodeVerification.this.startActivity(intent);
                finish();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        // SMS Receiver
        smsReceiver = new WbiSMSBroadcastReceiver();
        // The receiver keeps this activity as its listener until it is unregistered in onDestroy.
        smsReceiver.setOTPListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only a sender holding the SMS Retriever's permission (Google Play services) is heard.
        registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);

        // The retriever is started before sendVerificationCode at the end of onCreate, so a reply
        // SMS that arrives quickly is still caught; if none comes in time it reports TIMEOUT to
        // the receiver.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        // Both listeners are empty, so if the retriever fails to start, typing the code is the
        // only path.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
        // END SMS receiver

        if (code_delivery_method.equals("email")) {
            smsLabel.setText(getString(R.string.sent_code_to_email));
        } else {
            // With no stored phone the label keeps its layout text.
            if (havePhone.length() > 0) {
                smsLabel.setText(String.format(getString(R.string.send_code_to_phone), havePhone));
            }
        }

        // The first code is requested on every run of onCreate, including when the activity is
        // re-created.
        sendVerificationCode();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    private void sendVerificationCode() {
        // Uses the same test as the label in onCreate, so the label and the request always agree.
        if (code_delivery_method.equals("email")) {
            sendEmail();
        } else {
            sendSMS();
        }
    }

    /**
     * Both call sites pass current_session_id. The loading state set here is cleared in
     * VerifySmsCodeTask.onPostExecute, and the code is sent exactly as typed.
     */
    private void processContinueAction(String session) {
        WbiUtils.setButtonLoading(continueButton, continueButtonProgress, true);
        codeInput.clearFocus();
        String code = codeInput.getText().toString();
        errorMessage.setVisibility(View.GONE);
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("action", "verify_sms_code");
        postData.put("session", session);
        postData.put("code", code);
        HttpBackgroundTask task = new VerifySmsCodeTask(getString(R.string.wbi_url));
        task.execute(postData);
    }

    private void sendSMS() {
        // If the resend button is not visible yet, as on the automatic first send, no spinner is
        // shown.
        if (resendButton.getVisibility() == View.VISIBLE) {
            WbiUtils.setButtonLoading(resendButton, resendButtonProgress, true);
        }
        errorMessage.setVisibility(View.GONE);
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("action", "send_sms_code");
        postData.put("session", current_session_id);
        // The SMS Retriever only hands over messages that contain this app's hash string, so the
        // hash travels with the request.
        postData.put("app_hash", getString(R.string.app_hash));
        // Only the field names are logged, the session id stays out of the log
        Log.d("NDB - sendSMS:", "Post Data:" + postData.keySet().toString());
        HttpBackgroundTask task = new SendSmsCodeTask(getString(R.string.wbi_url));
        task.execute(postData);
    }

    private void sendEmail() {
        if (resendButton.getVisibility() == View.VISIBLE) {
            WbiUtils.setButtonLoading(resendButton, resendButtonProgress, true);
        }
        errorMessage.setVisibility(View.GONE);
        HashMap<String, String> postData = new HashMap<String, String>();
        // The email path asks for "send_magic_link"; the reply is judged only by
        // "action_success=yes" in SendEmailVerificationCodeTask.
        postData.put("action", "send_magic_link");
        postData.put("session", current_session_id);
        HttpBackgroundTask task = new SendEmailVerificationCodeTask(getString(R.string.wbi_url));
        task.execute(postData);
    }

    /**
     * Called by WbiSMSBroadcastReceiver with the first run of digits from the SMS; the user still
     * has to press Continue.
     */
    @Override
    public void onOTPReceived(String otp) {
        codeInput.setText(otp);
        WbiUtils.setButtonEnabled(continueButton, true);
    }

    /**
     * Static, so it holds no implicit reference to the activity; the listener is set by hand after
     * construction, and while it is null, extracted codes are dropped.
     */
    public static class WbiSMSBroadcastReceiver extends BroadcastReceiver {
        private OTPReceiveListener otpListener;
        public void setOTPListener(OTPReceiveListener otpListener){
            this.otpListener = otpListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Statuses other than SUCCESS and TIMEOUT fall through the switch and are ignored.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String smsMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Extract verification code from the SMS
                        Pattern pattern = Pattern.compile("\\d+");
                        // Only the first run of digits is taken: "Your code is 483920" gives
                        // "483920", but "Step 2: code 483920" gives "2". A message with no digits
                        // calls no listener.
                        Matcher matcher = pattern.matcher(smsMessage);
                        String otp = "";
                        if (matcher.find()) {
                            otp = matcher.group();
                            // Pass the extracted code to the listener
                            if (otpListener != null) {
                                otpListener.onOTPReceived(otp);
                            }
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        if (otpListener != null) {
                            otpListener.onOTPTimeOut();
                        }
                        break;
                }
            }
        }

    }

    /**
     * The timeout and error callbacks do nothing here; the user can still type the code or press
     * resend.
     */
    @Override
    public void onOTPTimeOut() {

    }

    @Override
    public void onOTPReceivedError(String error) {

    }

    class SendSmsCodeTask extends HttpBackgroundTask {
        public SendSmsCodeTask(String Url) {
            super(Url);
        }

        @Override
        protected void onPostExecute(String result) {
            if (resendButton.getVisibility() == View.VISIBLE) {
                WbiUtils.setButtonLoading(resendButton, resendButtonProgress, false);
            }
            Log.d("NDB - http", "result=" + result);
            // Replies are key=value pairs joined by "&"; putting a placeholder URL in front lets
            // Uri parse them as a query, so "error=Invalid%20session" shows "Invalid session". A
            // reply without "error=" shows nothing.
            if (result != null && result.contains("error=")) {
                String error = Uri.parse("http://return-data/?" + result).getQueryParameter("error");
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            }
            // Only on the first reply, and only while the button is still GONE, is it scheduled to
            // appear via WbiUtils.delay(7, ...); later replies skip this because the flag is
            // already set.
            if (!performedFirstSMSSend && resendButton.getVisibility() == View.GONE) {
                performedFirstSMSSend = true;
                WbiUtils.delay(7, new WbiUtils.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        resendButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    class SendEmailVerificationCodeTask extends HttpBackgroundTask {
        public SendEmailVerificationCodeTask(String Url) {
            super(Url);
        }

        @Override
        protected void onPostExecute(String result) {
            if (resendButton.getVisibility() == View.VISIBLE) {
                WbiUtils.setButtonLoading(resendButton, resendButtonProgress, false);
            }
            Log.d("NDB - http", "result=" + result);
            // Unlike the SMS task, a null or unsuccessful reply shows a fixed string rather than
            // the server's error text.
            if (result == null || !result.contains("action_success=yes")) {
                errorMessage.setText(getString(R.string.error_sending_email_code));
                errorMessage.setVisibility(View.VISIBLE);
            }
            if (!performedFirstSMSSend && resendButton.getVisibility() == View.GONE) {
                performedFirstSMSSend = true;
                WbiUtils.delay(7, new WbiUtils.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        resendButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    class VerifySmsCodeTask extends HttpBackgroundTask {
        public VerifySmsCodeTask(String Url) {
            super(Url);
        }

        @Override
        protected void onPostExecute(String result) {
            // Loading is cleared before the result is checked, so the button works again on every
            // outcome; a null result shows no error at all.
            WbiUtils.setButtonLoading(continueButton, continueButtonProgress, false);
            Log.d("NDB - http", "result=" + result);
            if (result != null) {
                // On success AppWebView starts and this screen finishes, so Back skips it.
                if (result != null && result.contains("action_success=yes")) {
                    Intent intent = new Intent(SMSCodeVerification.this, AppWebView.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other reply is parsed like the send reply; if it has no error key,
                    // getQueryParameter returns null and the error view becomes visible with empty
                    // text.
                    Uri returnUri = Uri.parse("http://return-data/?" + result);
                    String error = returnUri.getQueryParameter("error");
                    errorMessage.setText(error);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
