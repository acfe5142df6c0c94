/*
 * Tests the rebind option on the main screen. setUp stores a linked keyfob through
 * RingThePhoneTest.linkedKeyfob, then adds a MAC, a password and several location and alert
 * preferences. answerRebind opens MainActivity, taps the rebind layout, checks the confirmation
 * message and presses the given button. The positive answer must clear all of that stored data,
 * open BtGpsAdvertActivity and finish the main screen, while the negative answer must leave it
 * untouched.
 */
package com.daldazo.VWConnect.Main;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.RingThePhoneTest;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RebindTest {

    UserDataManager user;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        RingThePhoneTest.linkedKeyfob();
        user = new UserDataManager(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These extra values give the positive answer something to clear; each one is asserted
        // removed or reset in yesForgetsTheKeyfobAndOpensTheAdvert.
        user.setVWBeaconMac("00:11:22:33:44:55");
        user.setVWBeaconPassword("0102030405060708");
        // commit() writes synchronously, so the activity built afterwards already sees these
        // values.
        prefs.edit().putBoolean("geoStarted", true).putString("savedGeo", "40.4;-3.7;Calle Mayor")
                .putLong("lastAlert", 1234L).putString("vwKeyUpdateString", "x").commit();
    }

    MainActivity answerRebind(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rebind_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rebind_msg), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Idling runs the work the button click posted before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void yesForgetsTheKeyfobAndOpensTheAdvert() {
        MainActivity main = answerRebind(DialogInterface.BUTTON_POSITIVE);
        assertFalse(user.getLinked());
        assertNull(user.getKeyType());
        assertNull(user.getVWBeaconUUID1());
        assertNull(user.getVWBeaconUUID2());
        assertNull(user.getVWBeaconMac());
        // The password is checked by its raw preference key because only its absence is asserted.
        assertFalse(prefs.contains("vwBeaconPassword"));
        assertFalse(prefs.getBoolean("geoStarted", true));
        assertFalse(prefs.contains("savedGeo"));
        // lastAlert and vwKeyUpdateString are reset to 0 and an empty string rather than removed,
        // so their values are checked instead of contains.
        assertEquals(0L, prefs.getLong("lastAlert", -1));
        assertEquals("", prefs.getString("vwKeyUpdateString", null));
        assertEquals(".Login.BtGpsAdvertActivity", nextScreen(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void noKeepsTheKeyfob() {
        MainActivity main = answerRebind(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(user.getLinked());
        // The "reset" key type and UUID1 are the values linkedKeyfob stored, unchanged by the
        // negative answer.
        assertEquals("reset", user.getKeyType());
        assertEquals(RingThePhoneTest.UUID1, user.getVWBeaconUUID1());
        assertTrue(prefs.getBoolean("geoStarted", false));
        assertNull(nextScreen(main));
        assertFalse(main.isFinishing());
    }
}
