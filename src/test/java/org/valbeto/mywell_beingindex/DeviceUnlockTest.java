/*
 * Exercises the unlock screens that depend on the device: SystemCombinedAuthView's lock-screen
 * prompt, XOldFingerAuthView's fingerprint flow and XOldPinAuthView's PIN check. Robolectric
 * shadows play the keyguard, the fingerprint manager and the toasts. secureLockScreen and
 * fingerprintSensor change the device state of the shared application, and SettingsTest calls them
 * as well. The key store provider is added only for the fingerprint tests and removed after every
 * test, so each test starts without it.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

/** Unlock by the device's lock screen, fingerprint and PIN, with the device's parts as shadows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUnlockTest {

    /**
     * Marks both the keyguard and the device as secure, so the check passes whichever of the two
     * the screen asks about.
     */
    static void secureLockScreen() {
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
    }

    /**
     * Declares the fingerprint feature, detected hardware and one enrolled finger; the returned
     * shadow lets a test fire the success or failure callback.
     */
    static ShadowFingerprintManager fingerprintSensor() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    @After
    public void removeKeyStore() {
        // Runs after every test; in tests that never added the provider, Security.removeProvider
        // returns silently.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void lockScreenPromptUnlocksForAuthTypesTwoAndThree() {
        // With type 3 and no secure lock screen, the button offers PIN only, no prompt is started
        // and a toast explains why.
        Host.prefs().edit().putInt("org.valbeto.AUTH_TYPE", 3).apply();
        SystemCombinedAuthView noLock = Robolectric.buildActivity(SystemCombinedAuthView.class).setup().get();
        assertEquals("Use PIN", ((Button) noLock.findViewById(R.id.combined_auth_fingerpin_button)).getText().toString());
        assertNull(shadowOf(noLock).getNextStartedActivityForResult());
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Secure lock screen isn't set up."));

        // With type 2 on a secure device, the screen starts the lock-screen prompt for a result as
        // soon as it is created.
        secureLockScreen();
        Host.prefs().edit().putInt("org.valbeto.AUTH_TYPE", 2).apply();
        SystemCombinedAuthView screen = Robolectric.buildActivity(SystemCombinedAuthView.class).setup().get();
        Button button = (Button) screen.findViewById(R.id.combined_auth_fingerpin_button);
        assertEquals("Use Fingerprint/PIN", button.getText().toString());
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A result code that is neither OK nor canceled gives the failure toast.
        shadowOf(screen).receiveResult(prompt, 5, null);
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        // The button is hidden first so that the test shows it is the canceled result that brings
        // it back.
        button.setVisibility(View.GONE);
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Clicking starts a fresh prompt, and an OK result from it opens the web app.
        button.performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(AppWebView.class.getName(), Host.nextScreen(screen));
    }

    /** A device with a secure lock screen, an enrolled finger and its key store. */
    private ShadowFingerprintManager fingerprintDevice() {
        secureLockScreen();
        // The added provider serves the AndroidKeyStore name so the fingerprint screen can use its
        // key; removeKeyStore takes it away again.
        Security.addProvider(new AndroidKeyStoreProvider());
        return fingerprintSensor();
    }

    @Test
    public void matchingFingerOpensTheWebApp() {
        ShadowFingerprintManager sensor = fingerprintDevice();
        XOldFingerAuthView screen = Robolectric.buildActivity(XOldFingerAuthView.class).setup().get();
        assertEquals("Swipe your finger", ((TextView) screen.findViewById(R.id.finger_auth_message)).getText().toString());
        // authenticationSucceeds fires the callback that the screen registered with the sensor.
        sensor.authenticationSucceeds();
        assertEquals(AppWebView.class.getName(), Host.nextScreen(screen));
    }

    @Test
    public void repeatedMissesOfferTheResetWhichClearsTheSignIn() {
        ShadowFingerprintManager sensor = fingerprintDevice();
        Host.prefs().edit().putString("org.valbeto.APP_SESSION_ID", "ada-session").putInt("org.valbeto.AUTH_TYPE", 2).apply();
        XOldFingerAuthView screen = Robolectric.buildActivity(XOldFingerAuthView.class).setup().get();
        View reset = screen.findViewById(R.id.finger_auth_reset_signin_button);
        // Three misses leave the reset hidden and the fourth shows it, so the button needs more
        // than three misses.
        for (int miss = 1; miss <= 3; miss++) {
            sensor.authenticationFails();
        }
        assertEquals(View.GONE, reset.getVisibility());
        sensor.authenticationFails();
        assertEquals(View.VISIBLE, reset.getVisibility());

        // Reset empties the session, sets the type to 0, flags a web view logout, and sends the
        // user to MainActivity.
        reset.performClick();
        assertEquals(MainActivity.class.getName(), Host.nextScreen(screen));
        assertEquals("", Host.prefs().getString("org.valbeto.APP_SESSION_ID", "x"));
        assertEquals(0, Host.prefs().getInt("org.valbeto.AUTH_TYPE", -1));
        assertEquals(true, Host.prefs().getBoolean("org.valbeto.WEBVIEW_LOGOUT", false));
    }

    @Test
    public void withoutFingerprintSupportTheResetShowsAtOnce() {
        // This test sets up no sensor or lock screen, so the screen reports no support and shows
        // the reset straight away.
        XOldFingerAuthView screen = Robolectric.buildActivity(XOldFingerAuthView.class).setup().get();
        assertEquals("Fingerprint not supported or not setup", ((TextView) screen.findViewById(R.id.finger_auth_message)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.finger_auth_reset_signin_button).getVisibility());
    }

    @Test
    public void pinIsComparedByItsHash() throws Exception {
        // The PIN is stored as its SHA256 hash, so the screen must hash the typed PIN and compare
        // the two hashes.
        Host.prefs().edit().putString("org.valbeto.PIN_CODE", MainActivity.SHA256("2468")).apply();
        XOldPinAuthView screen = Robolectric.buildActivity(XOldPinAuthView.class).setup().get();
        EditText pin = (EditText) screen.findViewById(R.id.pin_auth_input);
        TextView error = (TextView) screen.findViewById(R.id.pin_auth_error_message);
        View reset = screen.findViewById(R.id.pin_auth_reset_signin_button);
        View continueButton = screen.findViewById(R.id.pin_auth_continue_button);

        pin.setText("1357");
        continueButton.performClick();
        assertEquals("Invalid pin entered", error.getText().toString());
        assertEquals(View.GONE, reset.getVisibility());
        // A second wrong try with the same text brings up the reset button, which the first try
        // did not.
        continueButton.performClick();
        assertEquals(View.VISIBLE, reset.getVisibility());

        pin.setText("2468");
        continueButton.performClick();
        // The correct PIN hides the error again before handing on to the web app.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(AppWebView.class.getName(), Host.nextScreen(screen));
    }

    @Test
    public void pinSetupScreenShowsItsLayout() {
        XOldPinSetupView screen = Robolectric.buildActivity(XOldPinSetupView.class).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // Only checks that the layout's root view is a LinearLayout.
        assertEquals(LinearLayout.class, content.getChildAt(0).getClass());
    }
}
