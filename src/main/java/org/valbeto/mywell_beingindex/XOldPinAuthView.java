/*
 * Asks for a PIN before opening AppWebView. On Continue, the trimmed entry is hashed with
 * MainActivity.SHA256 and compared with the stored PIN_CODE preference. A match opens AppWebView;
 * otherwise an error shows and the failure count rises. From the second failure on, a reset button
 * clears the saved sign-in settings and returns to MainActivity. Enter or Done on the keyboard
 * triggers Continue, and the soft keyboard is forced open at start.
 */
package org.valbeto.mywell_beingindex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.NoSuchAlgorithmException;

public class XOldPinAuthView extends AppCompatActivity {
    private Button resetSigninButton;
    /**
     * Counts wrong PINs for this activity instance; showResetButton compares it with the
     * threshold.
     */
    private int incorrectAuths = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_auth_view);
        final TextView pinErrorMessage = (TextView) findViewById(R.id.pin_auth_error_message);
        pinErrorMessage.setVisibility(View.GONE);
        final Button continueButton = (Button) findViewById(R.id.pin_auth_continue_button);
        final EditText userInput = (EditText) findViewById(R.id.pin_auth_input);
        resetSigninButton = (Button) findViewById(R.id.pin_auth_reset_signin_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any earlier error so that only the result of this attempt is shown.
                pinErrorMessage.setVisibility(View.GONE);
                SharedPreferences preferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
                String localPin = preferences.getString("org.valbeto.PIN_CODE", "").trim();
                String enteredPin = userInput.getText().toString().trim();
                String hashedPin;

                try {
                    // The hash is trimmed so that it compares cleanly with the trimmed stored
                    // value.
                    hashedPin = MainActivity.SHA256(enteredPin).trim();
                } catch (NoSuchAlgorithmException nsae) {
                    // A hashing failure shows a generic error and returns without counting it as a
                    // failed attempt.
                    pinErrorMessage.setText("An error occured, please try again");
                    pinErrorMessage.setVisibility(View.VISIBLE);
                    return;
                }

                // An entry of three characters or fewer is rejected whatever its hash, so "123"
                // fails. Each rejection adds to the count.
                if(enteredPin == null || enteredPin.length() <= 3 || !localPin.equals(hashedPin)) {
                    incorrectAuths++;
                    showResetButton();
                    pinErrorMessage.setText("Invalid pin entered");
                    pinErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    Intent i = new Intent(XOldPinAuthView.this, AppWebView.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        // Focus goes to the PIN field so the forced keyboard types into it.
        userInput.requestFocus();
        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key (on key down only) and the keyboard's Done action
                // submit. Returning false leaves the default editor handling in place.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    continueButton.performClick();
                }
                return false;
            }
        });
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard straight away, without waiting for a tap on the field.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    private void showResetButton() {
        // The count must be greater than 1, so the second wrong PIN (count 2) shows the button.
        // The visibility check attaches the listener only once.
        if(incorrectAuths > 1 && resetSigninButton.getVisibility() != View.VISIBLE) {
            resetSigninButton.setVisibility(View.VISIBLE);
            resetSigninButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the same three sign-in preferences as the fingerprint screen, then
                    // returns to MainActivity.
                    SharedPreferences preferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_NONE);
                    editor.putString("org.valbeto.APP_SESSION_ID", "");
                    editor.putBoolean("org.valbeto.WEBVIEW_LOGOUT", true);
                    editor.apply();
                    Intent i = new Intent(XOldPinAuthView.this, MainActivity.class);
                    startActivity(i);
                    // Finishing keeps Back from returning to the PIN prompt.
                    finish();
                }
            });
        }
    }
}
