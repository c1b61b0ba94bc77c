/*
 * Shows the preference screen where the user picks one of three sign-in methods: fingerprint,
 * device lock or email. onCreate reads the stored type, disables the choices the device cannot
 * support, checks the matching box and attaches a listener to each box. The listeners keep the
 * three boxes mutually exclusive and write the choice to the org.valbeto.AUTH_TYPE int in shared
 * preferences; unticking the current box is refused, so one always stays checked.
 * checkFingerprintSupport supplies the fingerprint availability test.
 */
package org.valbeto.mywell_beingindex;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Used by FingerprintManagerCompat.from in checkFingerprintSupport.
     */
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
        
        final SharedPreferences prefs = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
        
        // A missing key reads as AUTH_TYPE_NONE, which lands in the email fallback below.
        int authType = prefs.getInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_NONE);
        boolean isDeviceSupport_fingerprint = checkFingerprintSupport();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A secure keyguard means a PIN, pattern or password is set; without one, the device-lock
        // option is disabled.
        boolean isDeviceSecure = keyguardManager.isKeyguardSecure();

        final CheckBoxPreference chk_finger = (CheckBoxPreference) findPreference("auth_type_radio_fingerprint");
        final CheckBoxPreference chk_pin = (CheckBoxPreference) findPreference("auth_type_radio_pin");
        final CheckBoxPreference chk_email = (CheckBoxPreference) findPreference("auth_type_radio_email");
        if (!isDeviceSupport_fingerprint) {
            // The box is only disabled, not unchecked, so a stored fingerprint choice still shows
            // as checked below.
            chk_finger.setEnabled(false);
        }
        if (!isDeviceSecure) {
            chk_pin.setEnabled(false);
        } else {
            // When a lock is already set, the setup hint row is removed from the auth category;
            // both lookups are null-checked, so a screen without them is left alone.
            Preference p = findPreference("setup_pin_info");
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("auth_category");
            if (mCategory != null) {
                if (p != null) {
                    mCategory.removePreference(p);
                }
            }
        }



        // Exactly one box ends up checked. Any other value, including AUTH_TYPE_NONE, shows email
        // as checked without writing it back, so the stored value stays the same until the user
        // ticks a box.
        if (authType == MainActivity.AUTH_TYPE_FINGER) {
            // fingerprint
            chk_finger.setChecked(true);
            chk_pin.setChecked(false);
            chk_email.setChecked(false);
        } else if (authType == MainActivity.AUTH_TYPE_PIN) {
            // device
            chk_pin.setChecked(true);
            chk_finger.setChecked(false);
            chk_email.setChecked(false);
        } else if (authType == MainActivity.AUTH_TYPE_EMAIL) {
            // email only
            chk_email.setChecked(true);
            chk_pin.setChecked(false);
            chk_finger.setChecked(false);
        } else {
            // unknown or 0... Fall back to email only
            chk_email.setChecked(true);
            chk_pin.setChecked(false);
            chk_finger.setChecked(false);
        }

        chk_finger.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the box take newValue; returning false for an untick keeps
                // it checked, so the user can switch only by ticking another box. Non-Boolean
                // values are accepted unchanged.
                if (newValue instanceof Boolean) {
                    Boolean value = (Boolean) newValue;
                    if (value) {
                        // setChecked on the other boxes does not call their change listeners,
                        // which fire only for user clicks, so this cannot loop.
                        chk_pin.setChecked(false);
                        chk_email.setChecked(false);
                        prefs.edit().putInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_FINGER).apply();
                    } else {
                        // Non-negotiable. They need to have one selected.
                        return false;
                    }
                }
                return true;
            }
        });

        chk_pin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean value = (Boolean) newValue;
                    if (value) {
                        chk_finger.setChecked(false);
                        chk_email.setChecked(false);
                        // Same rule as the fingerprint listener, storing AUTH_TYPE_PIN.
                        prefs.edit().putInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_PIN).apply();
                    } else {
                        // Non-negotiable. They need to have one selected.
                        return false;
                    }
                }
                return true;
            }
        });

        chk_email.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean value = (Boolean) newValue;
                    if (value) {
                        chk_pin.setChecked(false);
                        chk_finger.setChecked(false);
                        // Same rule again, storing AUTH_TYPE_EMAIL.
                        prefs.edit().putInt("org.valbeto.AUTH_TYPE", MainActivity.AUTH_TYPE_EMAIL).apply();
                    } else {
                        // Non-negotiable. They need to have one selected.
                        return false;
                    }
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar Up arrow closes the screen the same way Back does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order: hardware, then an enrolled fingerprint, then a secure keyguard. The
     * first one that fails logs which check it was and returns false.
     */
    private boolean checkFingerprintSupport() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);


        try {
            if (!fingerprintManager.isHardwareDetected()) {
                Log.d("NDB - Finger", "!fingerprintManager.isHardwareDetected()");
                return false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Log.d("NDB - Finger", "!fingerprintManager.hasEnrolledFingerprints()");
                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                Log.d("NDB - Finger", "!keyguardManager.isKeyguardSecure()");
                return false;
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }

        return true;
    }

}
