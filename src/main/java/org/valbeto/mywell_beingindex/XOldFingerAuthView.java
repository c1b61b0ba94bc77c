/*
 * Lets the user into AppWebView only after a fingerprint scan. onCreate checks for hardware,
 * enrolled fingerprints and a secure lock screen. It then creates an AES key in the Android
 * keystore that needs user authentication, builds an encrypt-mode cipher from that key and hands
 * it, wrapped as a CryptoObject, to the inner handler, which starts the scan. A successful scan
 * opens AppWebView. Each failure or error raises a failure count shared with the activity, and
 * once that count passes three a reset button appears that clears the saved sign-in settings and
 * returns to MainActivity. onDestroy cancels any scan still running.
 */
package org.valbeto.mywell_beingindex;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class XOldFingerAuthView extends AppCompatActivity {
    final Context context = this;
    /**
     * Alias of the keystore entry; generateKey creates the key under it and generateCipher reads
     * it back by the same name.
     */
    private static final String KEY_NAME = "WBIAPP";
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private TextView message;
    private Button resetSigninButton;
    /**
     * Written by the handler callbacks and read by showResetButton; the button appears once the
     * count passes 3.
     */
    private int incorrectAuths = 0;
    /**
     * Set by doAuth and read by onDestroy; it stays null if no scan was started.
     */
    private android.support.v4.os.CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_auth_view);
        message = (TextView) findViewById(R.id.finger_auth_message);
        resetSigninButton = (Button) findViewById(R.id.finger_auth_reset_signin_button);

        // The handler is built up front but is only used below if both the manager and the crypto
        // object are set.
        XOldFingerAuthView.FingerprintHandler helper = new XOldFingerAuthView.FingerprintHandler(message);

        if(!checkFingerprintSupport()) {
            message.setText("Fingerprint not supported or not setup");
            // A large count makes the reset button show straight away
            incorrectAuths = 1000;
            showResetButton();
        } else {
            // If generateKey or generateCipher throws, cryptoObject stays null and the check below
            // takes the not-supported branch.
            try {
                generateKey();
                Cipher cipher = generateCipher();
                cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
            } catch (FingerprintException e) {}
        }

        Log.d("NDB", "Before doAuth");
        // fingerprintManager is set inside checkFingerprintSupport. When that check fails, this
        // else branch also runs, but the second showResetButton call does nothing because the
        // button is already visible.
        if(fingerprintManager != null && cryptoObject != null) {
            Log.d("NDB", "Doing it");
            message.setText("Swipe your finger");
            helper.doAuth(fingerprintManager, cryptoObject);
        } else {
            Log.d("NDB", "Something is null");
            message.setText("Fingerprint not supported or not setup");
            incorrectAuths = 1000;
            showResetButton();
        }
    }

    @Override
    protected void onDestroy() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns false when there is no hardware, no enrolled fingerprint or no secure lock screen.
     * If a check throws SecurityException, the exception is printed and the method returns true.
     * It also sets fingerprintManager as a side effect, which onCreate relies on.
     */
    private boolean checkFingerprintSupport() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(context);
        try {
            if (!fingerprintManager.isHardwareDetected())
                return false;
            if (!fingerprintManager.hasEnrolledFingerprints())
                return false;
            if (!keyguardManager.isKeyguardSecure())
                return false;
        } catch (SecurityException se) {
            se.printStackTrace();
        }

        return true;
    }

    private void showResetButton() {
        // The count must be strictly greater than 3, so the fourth failure (count 4) shows the
        // button. The visibility check attaches the listener only once.
        if(incorrectAuths > 3 && resetSigninButton.getVisibility() != View.VISIBLE) {
            resetSigninButton.setVisibility(View.VISIBLE);
            resetSigninButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the sign-in: the auth type becomes AUTH_TYPE_NONE, the session id
                    // becomes empty and the logout flag is set to true.
                    SharedPreferences preferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_NONE);
                    editor.putString("org.valbeto.APP_SESSION_ID", "");
                    editor.putBoolean("org.valbeto.WEBVIEW_LOGOUT", true);
                    editor.apply();
                    Intent i = new Intent(XOldFingerAuthView.this, MainActivity.class);
                    startActivity(i);
                    // Finishing keeps Back from returning to this screen.
                    finish();
                }
            });
        }
    }

    private void generateKey() throws FingerprintException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The keystore must be loaded, here with null parameters, before generateCipher can
            // read the key from it.
            keyStore.load(null);
            // Because the key requires user authentication, the cipher built from it only works
            // after a scan. CBC and PKCS7 are the mode and padding the key allows.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new FingerprintException(exc);
        }
    }

    private Cipher generateCipher() throws FingerprintException {
        Cipher cipher;
        try {
            // The transformation uses the same block mode and padding as the key spec in
            // generateKey.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Keystore entries have no password here, so null is passed.
            SecretKey key = (SecretKey)keyStore.getKey(KEY_NAME, null);
            // The initialised cipher becomes the CryptoObject that the scan unlocks.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | UnrecoverableKeyException | KeyStoreException e) {
            e.printStackTrace();
            throw new FingerprintException(e);
        }
    }

    /**
     * Wraps any keystore or cipher exception so that onCreate catches a single type.
     */
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

    public class FingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback {
        private TextView messageView;

        public FingerprintHandler(TextView message) {
            this.messageView = message;
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            messageView.setText("Fingerprint not recognized");
            incorrectAuths++;
            showResetButton();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            Intent i = new Intent(XOldFingerAuthView.this, AppWebView.class);
            startActivity(i);
            finish();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            messageView.setText("Fingerprint not recognized");
            incorrectAuths++;
            showResetButton();
        }

        public void doAuth(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject obj) {
            // A new signal is made for each call and stored in the activity field so that
            // onDestroy can cancel it.
            cancellationSignal = new android.support.v4.os.CancellationSignal();

            // A SecurityException from authenticate is caught and dropped. No scan starts, and the
            // text stays at the swipe prompt.
            try {
                // Flags 0 and a null handler. The cancellation signal ends the scan in onDestroy.
                manager.authenticate(obj, 0, cancellationSignal, this, null);
            } catch (SecurityException sce) {
            }
        }
    }
}
