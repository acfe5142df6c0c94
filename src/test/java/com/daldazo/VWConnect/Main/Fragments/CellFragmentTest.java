/*
 * Exercises the keyfob battery screen, opened from MainActivity's cell_layout, against a
 * FakeKeyfob linked with level 49. A read shows the level as text, colours it red under 50, sends
 * a FEATURE_BATTERY event with that text and lets the keyfob go. A lost connection or 30 seconds
 * without a read each show a dialog whose button returns to RadarFragment. With Bluetooth off the
 * screen asks once to enable it and reads once the result arrives. Tear-down waits for the app's
 * threads, so they do not run on into the next test.
 */
package com.daldazo.VWConnect.Main.Fragments;

import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
import static com.daldazo.VWConnect.AppTestSupport.server;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Main.Fragments.Radar.RadarFragment;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.Bluetooth.FakeKeyfob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The keyfob's battery, drawer item 8. */
@RunWith(RobolectricTestRunner.class)
public class CellFragmentTest {

    FakeKeyfob keyfob;
    ActivityController<MainActivity> screen;
    MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // FakeKeyfob.switchOn is called before MainActivity is built, so the activity starts with
        // that state.
        FakeKeyfob.switchOn(true, true);
        // Level 49 sits just under the 50 threshold that the red colour depends on.
        keyfob = FakeKeyfob.linked(49);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
    }

    @After
    public void tearDown() throws Exception {
        FakeKeyfob.awaitAppThreads();
    }

    void openBattery() {
        main.findViewById(R.id.cell_layout).performClick();
        // Idling completes the fragment transaction, so the battery screen is in place before the
        // keyfob advertises.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog the battery screen shows with its only button. */
    void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Clicking the dialog button and idling lets the screen switch back; the radar must then
        // fill content_frame.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RadarFragment);
    }

    @Test
    public void readsTheBatteryAndShowsItRedUnder50() throws Exception {
        openBattery();
        // advertise returns true while the screen is looking for the keyfob, and false after the
        // read, when the screen has let it go.
        assertTrue(keyfob.advertise());
        waitFor(() -> sentEvent("FEATURE_BATTERY"));
        TextView percent = (TextView) main.findViewById(R.id.stack_text);
        assertEquals("49%", percent.getText().toString());
        // 0xffff0000 is opaque red in ARGB, the colour for a level under 50.
        assertEquals(0xffff0000, percent.getCurrentTextColor());
        // Every FEATURE_BATTERY event on the server must carry the same "49%" text.
        for (StandInServer.Event e : server.events) {
            if (e.tag.equals("FEATURE_BATTERY")) assertEquals("49%", e.comentarios);
        }
        // the screen lets the keyfob go once read: that disconnection is no error
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(keyfob.advertise());
    }

    @Test
    public void aLostConnectionOr30SecondsWithoutTheKeyfobGoBackToTheRadar() throws Exception {
        // With outOfRange set, the first opening ends in the lost-connection dialog, answered with
        // the positive button.
        keyfob.outOfRange = true;
        openBattery();
        keyfob.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        answer("Se ha perdido la conexión con el llavero.", DialogInterface.BUTTON_POSITIVE);
        openBattery();
        // On the second opening no read happens, so advancing the clock 30 seconds brings the
        // timeout dialog, answered with the neutral button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        answer("No se ha podido leer la batería del llavero. Acércate a él e inténtalo de nuevo.",
                DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void withBluetoothOffItAsksOnceThenReads() throws Exception {
        FakeKeyfob.switchOn(false, true);
        // Earlier started activities are cleared, so the next one read is the enable request.
        shadowOf(main).clearNextStartedActivities();
        openBattery();
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // No second request follows: the screen asks only once.
        assertNull(shadowOf(main).getNextStartedActivity());
        FakeKeyfob.switchOn(true, true);
        // Bluetooth is switched on before the OK result is delivered, so the screen can read the
        // keyfob once it gets the result.
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(keyfob.advertise());
        waitFor(() -> sentEvent("FEATURE_BATTERY"));
    }

    @Test
    public void aClosedScreenEndsItsTimeOut() {
        openBattery();
        // The screen is destroyed and then 30 seconds pass; the test passes only if nothing throws
        // once its time-out would have fired.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
}
