/*
 * Runs SystemCombinedAuthView, and MainActivity's handling of sign-in links, against a WBI server
 * started for each test. The stored session belongs to the account whose password and phone the
 * server knows. Server answers arrive on background threads, so each check waits with
 * Host.waitFor. error returns the shown error text, or null while the error is hidden, so a wait
 * on it ends as soon as any error appears.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wbiserver.WbiServer;

/** The unlock screen against the WBI server stand-in: password, forgot password, phone check, magic link. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    private WbiServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // This session belongs to the account that has both a password and a phone on the server.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ada-session").apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SystemCombinedAuthView unlockScreen() {
        return Robolectric.buildActivity(SystemCombinedAuthView.class).setup().get();
    }

    private String error(SystemCombinedAuthView screen) {
        TextView error = (TextView) screen.findViewById(R.id.combined_auth_error_message);
        // Returns null while the error is hidden, so the waits can test for the error appearing.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void passwordIsCheckedWithTheServer() throws Exception {
        final SystemCombinedAuthView screen = unlockScreen();
        EditText password = (EditText) screen.findViewById(R.id.password_input);
        Button continueButton = (Button) screen.findViewById(R.id.combined_auth_continue_button);
        // With an empty password, continue is disabled, and clicking it shows no progress.
        assertFalse(continueButton.isEnabled());
        continueButton.performClick();
        assertFalse(continueButton.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.combined_auth_continue_button_progress).getVisibility());

        password.setText("wrong");
        // Any text in the password field enables the button.
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        Host.waitFor(() -> error(screen) != null);
        assertEquals("Incorrect password", error(screen));
        // After a wrong password the button is enabled again for another try.
        assertTrue(continueButton.isEnabled());

        password.setText("correct-horse");
        continueButton.performClick();
        // The correct password finishes the screen and opens the web app.
        Host.waitFor(screen::isFinishing);
        assertEquals(AppWebView.class.getName(), Host.nextScreen(screen));
    }

    @Test
    public void forgotPasswordHasTheServerSendTheResetEmail() throws Exception {
        SystemCombinedAuthView screen = unlockScreen();
        screen.findViewById(R.id.combined_auth_resetpw_button).performClick();
        // Waits until any toast has shown, then checks its text.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password reset email has been sent to you.", ShadowToast.getTextOfLatestToast());
        // The server's mail to the account carries a reset link.
        assertTrue(server.lastMessage("ada@example.org").contains("/reset-password?id="));

        // The server refuses an unknown session, and that failure shows as on-screen error text
        // instead of a toast.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "unknown").apply();
        final SystemCombinedAuthView expired = unlockScreen();
        expired.findViewById(R.id.combined_auth_resetpw_button).performClick();
        Host.waitFor(() -> error(expired) != null);
        assertEquals("Error occured while sending password reset email, please try again.", error(expired));
    }

    @Test
    public void sendTextButtonShowsWhenTheServerHasAPhone() throws Exception {
        final SystemCombinedAuthView screen = unlockScreen();
        // On opening, the screen asks the server whether the account has a phone and stores the
        // number it gets back.
        Host.waitFor(() -> Host.prefs().contains("org.valbeto.APP_HAVE_PHONE"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.combined_auth_sendtext_button).getVisibility());
        assertEquals("+15550100", Host.prefs().getString("org.valbeto.APP_HAVE_PHONE", ""));

        // Within 5 days the stored answer is used: ben's session has no phone, but no new check is made.
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ben-session").apply();
        // The button shows at once from the stored number, with no wait for the server.
        assertEquals(View.VISIBLE, unlockScreen().findViewById(R.id.combined_auth_sendtext_button).getVisibility());

        // Setting the last-check time to 0 makes the stored answer old, so the next screen asks
        // the server again; this session has no phone, so the stored number becomes empty.
        Host.prefs().edit().putLong("org.valbeto.APP_HAVE_PHONE_LAST_CHECK", 0L).apply();
        unlockScreen();
        Host.waitFor(() -> Host.prefs().getString("org.valbeto.APP_HAVE_PHONE", "x").isEmpty());
    }

    @Test
    public void magicLinkFromTheServersEmailSignsIn() throws Exception {
        Host.prefs().edit().putString("org.valbeto.VERIFICATION_CODE_DELIVERY", "email").apply();
        // Opening the code screen with email delivery makes the server send a mail that contains
        // the sign-in link.
        Robolectric.buildActivity(SMSCodeVerification.class).setup();
        Host.waitFor(() -> server.lastMessage("ada@example.org") != null);
        String email = server.lastMessage("ada@example.org");
        String link = email.substring(email.indexOf("https://"));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup().get();
        Host.waitFor(main::isFinishing);
        assertEquals(AppWebView.class.getName(), Host.nextScreen(main));
        String session = Host.prefs().getString("org.valbeto.APP_SESSION_ID", "");
        // Signing in through the link stores a new session that differs from the one used before.
        assertFalse(session.isEmpty() || session.equals("ada-session"));

        // The link is good once: opened again, the error is stored and the unlock screen shows it.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup().get();
        Host.waitFor(again::isFinishing);
        assertEquals(SystemCombinedAuthView.class.getName(), Host.nextScreen(again));
        // A fresh unlock screen shows the error that the second use of the link stored.
        assertEquals("This sign-in link is invalid or has already been used.", error(unlockScreen()));
    }
}
