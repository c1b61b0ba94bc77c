/*
 * Drives SettingsActivity's three unlock-type checkboxes by tapping their list rows, as a user
 * would. After each tap it checks both the boxes' states and the AUTH_TYPE stored in preferences.
 * Device support comes from DeviceUnlockTest's helpers; without them, the fingerprint and PIN
 * boxes are disabled.
 */
package org.valbeto.mywell_beingindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The unlock type settings: three checkboxes that act as one radio group. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the work the screen posted during setup before any box is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private CheckBoxPreference box(SettingsActivity settings, String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    /** Taps the preference's row, as the user does. */
    private void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        // Finds the row by the identity of its Preference object; performItemClick with a null
        // view still goes through the list's click handling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void withoutDeviceSupportOnlyEmailCanBeChosen() {
        // Type 1 is email, as the key order in the next test shows.
        Host.prefs().edit().putInt("org.valbeto.AUTH_TYPE", 1).apply();
        SettingsActivity settings = open();
        assertFalse(box(settings, "auth_type_radio_fingerprint").isEnabled());
        assertFalse(box(settings, "auth_type_radio_pin").isEnabled());
        assertNotNull(settings.findPreference("setup_pin_info"));

        // Tapping the email box while it is checked would uncheck it, but it stays checked.
        tap(settings, "auth_type_radio_email");
        assertTrue("unchecking the checked one is refused", box(settings, "auth_type_radio_email").isChecked());
        // Tapping the disabled PIN box leaves it unchecked and keeps the stored type at 1.
        tap(settings, "auth_type_radio_pin");
        assertFalse(box(settings, "auth_type_radio_pin").isChecked());
        assertEquals(1, Host.prefs().getInt("org.valbeto.AUTH_TYPE", 0));

        // The home item is handled, so the call returns true, and the screen finishes.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void checkingOneUnchecksTheOthersAndStoresItsType() {
        DeviceUnlockTest.secureLockScreen();
        DeviceUnlockTest.fingerprintSensor();
        SettingsActivity settings = open();
        // Email starts checked when no type is stored.
        assertTrue(box(settings, "auth_type_radio_email").isChecked());
        assertNull("the PIN hint goes with a secure lock screen", settings.findPreference("setup_pin_info"));

        String[] keys = {"auth_type_radio_email", "auth_type_radio_fingerprint", "auth_type_radio_pin"};
        // Keys are indexed by type minus one, so email is 1, fingerprint 2 and PIN 3; the order 2,
        // 3, 1 makes each tap move away from a checked box.
        for (int type : new int[]{2, 3, 1}) {
            tap(settings, keys[type - 1]);
            assertEquals(type, Host.prefs().getInt("org.valbeto.AUTH_TYPE", 0));
            for (int other = 1; other <= 3; other++) {
                // The assertion message names the box whose state is wrong.
                assertEquals(keys[other - 1], other == type, box(settings, keys[other - 1]).isChecked());
            }
        }
    }
}
