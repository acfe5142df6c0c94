/*
 * Robolectric tests of the radar on MainActivity's first screen: each test opens the activity,
 * presses the search button and drives a FakeKeyfob through advertising, connecting, ringing and
 * disconnecting. The Choreographer is paused, so time moves only through run, which steps the main
 * looper in 16 ms frames. await also sleeps real time so that work off the main looper, such as
 * the keyfob's thread, can progress. The tests check the button text, the radar title, the buzzer
 * writes the fake records, the dialogs and the next activity started.
 */
package com.daldazo.VWConnect.Main;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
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
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.FakeKeyfob;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The radar, MainActivity's first screen: find the linked keyfob and ring it. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * The linked fake keyfob; its writes list records every characteristic write the app makes,
     * and count filters it by UUID.
     */
    FakeKeyfob keyfob;
    /**
     * The controller is kept so a test can pause, stop, restart and resume the same activity.
     */
    ActivityController<MainActivity> screen;
    MainActivity main;
    Button search;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // switchOn comes before linked: FakeKeyfob's doc says the app's own beacon bind has to go
        // through before a keyfob is linked.
        FakeKeyfob.switchOn(true, true);
        // Battery 80 is served as the battery characteristic; linked also stores the keyfob's
        // password and both UUIDs for the signed-in user.
        keyfob = FakeKeyfob.linked(80);
        // the radar's waves repeat forever: frames come only as the clock moves (see run), so idling ends
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // Joins each thread running VWBluetoothManager code, for up to 10 s each, then idles the
        // main looper, so nothing from this test runs into the next one.
        FakeKeyfob.awaitAppThreads();
    }

    /** Runs the app for that long, frame by frame: what a pending frame holds back runs after it. */
    static void run(long millis) {
        // The step count is rounded up to whole frames: run(100) takes 7 steps, t = 0, 16, ...,
        // 96, and so advances 112 ms.
        for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the app, about as fast as the clock on the wall, until the condition holds (the keyfob's thread). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before every step; after 501 failed checks, roughly 10 s of
        // wall time at about 20 ms each, it fails with "timed out".
        for (int i = 0; !condition.call(); i++) {
            if (i > 500) throw new AssertionError("timed out");
            run(16);
            // The real sleep lets threads outside the looper move on between frames.
            Thread.sleep(20);
        }
    }

    void open() {
        // setup() drives the activity through create, start and resume; the 100 ms run lets its
        // first posted work and frames happen.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        search = (Button) main.findViewById(R.id.search_button);
        run(100);
    }

    void find() throws Exception {
        search.performClick();
        // advertise returns true only when an LE scan is running, so this asserts that the click
        // started scanning.
        assertTrue(keyfob.advertise());
        // The ring label on the button is taken as the sign that the keyfob is connected and
        // ready.
        await(() -> search.getText().toString().equals("Activar sonido"));
    }

    @Test
    public void findsTheLinkedKeyfobAndRingsItUntilStopped() throws Exception {
        open();
        find();
        await(() -> sentEvent("FEATURE_SEARCH_KEY"));
        assertEquals("Llavero encontrado", ((TextView) main.findViewById(R.id.title_radar)).getText().toString());
        // each connection gives the keyfob a new password and new UUIDs, kept by the app
        UserDataManager user = new UserDataManager(RuntimeEnvironment.getApplication());
        // The fake overwrites beacon and uuid2 when the app writes FFF1 and FFF2, so equality
        // shows the app wrote exactly the values it stored.
        assertEquals(user.getVWBeaconUUID1(), keyfob.beacon);
        assertEquals(user.getVWBeaconUUID2(), keyfob.uuid2);
        search.performClick();
        assertEquals("Desactivar sonido", search.getText().toString());
        // Five seconds of ringing give two buzzer writes, one of them the byte 02 written to the
        // buzzer characteristic.
        run(5000);
        assertEquals(2, keyfob.count(FakeKeyfob.BUZZER));
        assertTrue(keyfob.writes.contains("27efff83=02"));
        // The second press stops ringing: six more seconds add no buzzer write, and the count
        // stays at 2.
        search.performClick();
        run(6000);
        assertEquals(2, keyfob.count(FakeKeyfob.BUZZER));
        assertEquals("Activar sonido", search.getText().toString());
    }

    @Test
    public void aDisconnectionWhileRingingSearchesAgainOtherwiseSaysSo() throws Exception {
        open();
        find();
        search.performClick();
        // A disconnection while ringing shows no dialog and goes back to scanning, which the next
        // advertise confirms.
        keyfob.disconnect();
        run(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(keyfob.advertise());
        // found again: the found state, ready to ring
        await(() -> search.getText().toString().equals("Activar sonido"));
        assertEquals("Llavero encontrado", ((TextView) main.findViewById(R.id.title_radar)).getText().toString());
        assertTrue(search.isEnabled());
        int rings = keyfob.count(FakeKeyfob.BUZZER);
        search.performClick();
        // The saved count proves a ring after the reconnection, not an earlier one.
        await(() -> keyfob.count(FakeKeyfob.BUZZER) > rings);
        search.performClick();
        // This time the ringing was stopped first, so the disconnection shows the not-connected
        // dialog and puts the button back to its search label.
        keyfob.disconnect();
        run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Llavero no conectado", shadowOf(dialog).getTitle().toString());
        assertEquals("Buscar", search.getText().toString());
    }

    @Test
    public void noKeyfobIn30SecondsOpensTheTimeOutScreen() {
        open();
        search.performClick();
        // run(29000) advances 29008 ms and run(1000) 1008 ms, so the timeout screen has to open
        // between 29.008 and 30.016 s after the press.
        run(29000);
        assertNull(nextScreen(main));
        run(1000);
        assertEquals(".Main.Fragments.Radar.BeaconTimeOutActivity", nextScreen(main));
        // After the timeout no LE scan is left running.
        assertFalse(keyfob.advertise());
    }

    /** Searches with Bluetooth off: the radar asks to switch it on and is told yes. */
    void searchWithBluetoothOff() {
        FakeKeyfob.switchOn(false, true);
        open();
        // Clears earlier starts so the next started activity is the enable request itself.
        shadowOf(main).clearNextStartedActivities();
        search.performClick();
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Answers the enable request with RESULT_OK, as if the user accepted.
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
    }

    @Test
    public void aSearchEndsAfterItsOwn30SecondsEvenIfTheAppWasLeft() {
        searchWithBluetoothOff();
        FakeKeyfob.switchOn(true, true);
        // Timeline: search with Bluetooth off at 0 s, another press at 15 s, no screen at 30 s,
        // the app stopped from 30 to 50 s, and the timeout screen only between 79 and 80 s.
        run(15000);
        search.performClick();
        run(15000);
        assertNull(nextScreen(main));
        screen.pause().stop();
        run(20000);
        screen.restart().resume();
        run(29000);
        assertNull(nextScreen(main));
        run(1000);
        assertEquals(".Main.Fragments.Radar.BeaconTimeOutActivity", nextScreen(main));
    }

    @Test
    public void asksToSwitchOnBluetoothThenLocation() {
        searchWithBluetoothOff();
        // Bluetooth is now on but location is off: the press starts no scan and shows a
        // support-library dialog instead.
        FakeKeyfob.switchOn(true, false);
        search.performClick();
        assertFalse(keyfob.advertise());
        // This dialog is the support v7 AlertDialog, not android.app's, so it is read through
        // ShadowDialog rather than ShadowAlertDialog.
        android.support.v7.app.AlertDialog location = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(location.isShowing());
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
