/*
 * Checks SMSCodeVerification against a WBI server that is started before each test on the port of
 * wbi_url and stopped after it. Each test seeds the preferences with a session and a phone number,
 * builds the screen with Robolectric, and then polls with Host.waitFor. The polling is needed
 * because the screen's requests finish on background threads, and their results reach the screen
 * only when the main looper runs. The server's last message to the account is read for two things:
 * to see that a code went out, and to take the six-digit code back out and type it into the
 * screen.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wbiserver.WbiServer;

/** Code verification by text or email against the WBI server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CodeTest {

    /**
     * A new server is made for each test; stopServer frees the port so the next test's startServer
     * can bind it again.
     */
    private WbiServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // This session belongs to the account that has a phone on the server; APP_HAVE_PHONE
        // supplies the number that the text label shows.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ada-session")
                .putString("org.valbeto.APP_HAVE_PHONE", "+15550100").apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SMSCodeVerification open(String delivery) throws Exception {
        // The delivery must be stored before the screen is built, because the code is sent while
        // the screen opens.
        Host.prefs().edit().putString("org.valbeto.VERIFICATION_CODE_DELIVERY", delivery).apply();
        // The previous message is taken first so that the wait below ends only when a new message
        // arrives; Objects.equals also handles a null earlier message.
        final String before = server.lastMessage("ada@example.org");
        SMSCodeVerification screen = Robolectric.buildActivity(SMSCodeVerification.class).setup().get();
        Host.waitFor(() -> !Objects.equals(before, server.lastMessage("ada@example.org")));
        return screen;
    }

    private static String text(SMSCodeVerification screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Takes the first run of six digits in the last message; find has to succeed before group is
     * called, or group throws IllegalStateException.
     */
    private String sentCode() {
        Matcher code = Pattern.compile("\\d{6}").matcher(server.lastMessage("ada@example.org"));
        code.find();
        return code.group();
    }

    @Test
    public void codeIsSentByTextOrEmailOnOpening() throws Exception {
        SMSCodeVerification byText = open("text");
        assertEquals("We sent a verification code by text to +15550100.", text(byText, R.id.smsLabelMain));
        // A text message ends with a newline followed by the app's hash string, which the SMS
        // Retriever API uses to route the message to this app.
        assertEquals(true, server.lastMessage("ada@example.org").endsWith("\n" + byText.getString(R.string.app_hash)));
        View resend = byText.findViewById(R.id.sms_resend_button);
        // The resend button is still hidden after 6 s of looper time and is visible by 7 s, so it
        // appears somewhere in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, resend.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, resend.getVisibility());

        // Opening again with email delivery shows the email label, and the message carries a
        // verify-code link instead.
        SMSCodeVerification byEmail = open("email");
        assertEquals(byEmail.getString(R.string.sent_code_to_email), text(byEmail, R.id.smsLabelMain));
        assertEquals(true, server.lastMessage("ada@example.org").contains("/verify-code?id="));
    }

    @Test
    public void serversErrorIsShownWhenTheCodeCannotBeSent() throws Exception {
        // Switching to the session of the account without a phone makes sending fail; the server's
        // error text is shown word for word.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ben-session").apply();
        final SMSCodeVerification screen = Robolectric.buildActivity(SMSCodeVerification.class).setup().get();
        Host.waitFor(() -> screen.findViewById(R.id.sms_verification_error_message).getVisibility() == View.VISIBLE);
        assertEquals("There is no phone number on your account.", text(screen, R.id.sms_verification_error_message));
    }

    @Test
    public void typedCodeIsCheckedWithTheServer() throws Exception {
        final SMSCodeVerification screen = open("email");
        EditText input = (EditText) screen.findViewById(R.id.sms_code_input);
        View continueButton = screen.findViewById(R.id.sms_verification_continue_button);
        // A wrong code comes first, so the error appears and the screen stays open.
        input.setText("000000");
        continueButton.performClick();
        Host.waitFor(() -> screen.findViewById(R.id.sms_verification_error_message).getVisibility() == View.VISIBLE);
        assertEquals("The code is incorrect or has expired.", text(screen, R.id.sms_verification_error_message));

        input.setText(sentCode());
        continueButton.performClick();
        // With the correct code the screen finishes and hands on to AppWebView.
        Host.waitFor(screen::isFinishing);
        assertEquals(AppWebView.class.getName(), Host.nextScreen(screen));

        SMSCodeVerification cancelled = open("email");
        // Cancel finishes the screen at once, with no server round trip, and goes back to the
        // unlock screen.
        cancelled.findViewById(R.id.sms_verification_cancel_button).performClick();
        assertEquals(true, cancelled.isFinishing());
        assertEquals(SystemCombinedAuthView.class.getName(), Host.nextScreen(cancelled));
    }

    @Test
    public void retrievedSmsFillsTheCodeField() throws Exception {
        SMSCodeVerification screen = open("text");
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastMessage("ada@example.org"));
        // This first broadcast is sent before the app holds the retriever's sender permission, so
        // the receiver doesn't get it and the field stays empty.
        screen.sendBroadcast(retrieved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("only the SMS retriever's sender is heard", "", text(screen, R.id.sms_code_input));

        // Once that permission is granted, the same broadcast gets through, and the field then
        // holds the six digits from the message.
        shadowOf(screen.getApplication()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        screen.sendBroadcast(retrieved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sentCode(), text(screen, R.id.sms_code_input));
    }
}
