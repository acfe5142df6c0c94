package com.daldazo.VWConnect;

import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RingThePhoneTest {

    /**
     * Each UUID is 40 hex digits: range splits it into id1, the first 32 digits, and id2 and id3,
     * four hex digits each.
     */
    public static final String UUID1 = "0102030405060708090a0b0c0d0e0f1000010002";
    public static final String UUID2 = "1112131415161718191a1b1c1d1e1f2000030004";

    VWConnect app;
    AudioManager audio;
    StandInServer server;

    /**
     * A signed-in user with a linked keyfob whose regions the app follows once the beacon service connects.
     * RegionBootstrap's binds get a messenger that swallows the messages, else AltBeacon's monitoring start
     * throws on the looper. The shared BeaconManager
     * may also have handed the connection to apps of earlier tests: this app's range notifier is set last.
     */
    public static VWConnect linkedKeyfob() {
        // A plain main-looper Handler is installed as the beacon service before
        // onBeaconServiceConnect, and the idle runs what that connect posted.
        VWConnect app = (VWConnect) RuntimeEnvironment.getApplication();
        AppTestSupport.beaconService(new Handler(Looper.getMainLooper()));
        UserDataManager user = new UserDataManager(app);
        user.setLogged(true);
        user.setMail("ana@vw.es");
        user.setKeyType("reset");
        user.setLinked(true);
        user.setVWBeaconUUID1(UUID1);
        user.setVWBeaconUUID2(UUID2);
        app.onBeaconServiceConnect();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The beacon service ranges the keyfob's first (1) or second (2) UUID, or loses it (no beacon). */
    public static void range(int uuid, boolean seen) {
        // For example, range(2, true) ranges region beepBeaconAdvertising with id1 1112...1f20,
        // id2 0x0003 = 3 and id3 0x0004 = 4.
        String id = uuid == 1 ? UUID1 : UUID2;
        Region region = new Region(uuid == 1 ? "normalBeaconAdvertising" : "beepBeaconAdvertising", Identifier.parse(id.substring(0, 32)),
                Identifier.fromInt(Integer.parseInt(id.substring(32, 36), 16)), Identifier.fromInt(Integer.parseInt(id.substring(36), 16)));
        Beacon beacon = new Beacon.Builder().setIdentifiers(Arrays.asList(region.getId1(), region.getId2(), region.getId3())).build();
        // The notifier is whatever the shared BeaconManager holds now; linkedKeyfob's doc says
        // this app's range notifier is set last.
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifier()
                .didRangeBeaconsInRegion(seen ? Collections.singletonList(beacon) : Collections.<Beacon>emptyList(), region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        app = linkedKeyfob();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume 3 is the baseline that closing an alert must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    /**
     * Counts only FEATURE_SEARCH_DEVICE events; the tests wait for the count with waitFor rather
     * than assert it at once.
     */
    int events() {
        int n = 0;
        for (StandInServer.Event e : server.events) n += e.tag.equals("FEATURE_SEARCH_DEVICE") ? 1 : 0;
        return n;
    }

    @Test
    public void withAScreenOpenTheKeyfobButtonShowsTheAlertOnceIn65Seconds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        range(2, true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_found), shadowOf(alert).getMessage());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(app.mSoundPool).notifyResourceLoaded(R.raw.beep_vw_connect, true);
        assertTrue(shadowOf(app.mSoundPool).wasResourcePlayed(R.raw.beep_vw_connect));
        waitFor(() -> events() == 1);

        // A second ranging inside 65 s shows no new dialog; the positive button then closes it and
        // the volume returns to 3.
        range(2, true);
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the app reads the wall clock, which Robolectric leaves running: the last alert moves 66 s back
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Moving lastAlert 66 s back puts the last alert beyond the 65 s limit (66000 > 65000 ms),
        // so the next ranging alerts again.
        prefs.edit().putLong("lastAlert", prefs.getLong("lastAlert", 0) - 66000).commit();
        range(2, true);
        waitFor(() -> events() == 2);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(alert == second);

        // an alert while the last one is still open rings again in it; closed with back, the volume comes back
        prefs.edit().putLong("lastAlert", prefs.getLong("lastAlert", 0) - 66000).commit();
        // The second dialog is still open here, so the third alert reuses it, and back closes it
        // and restores the volume.
        range(2, true);
        waitFor(() -> events() == 3);
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theSoundSwitchOffLeavesTheVolumeAlone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the find-mobile view and then the sound checkbox turns vwAllowSound off; the
        // alert still appears, but the volume stays at 3.
        main.findViewById(R.id.findMobileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.cb_sound).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vwAllowSound", true));
        range(2, true);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withNoScreenOpenANotificationRingsAndDismissingItRestoresTheRinger() throws Exception {
        // A silent ringer and notification volume 2 are the state that dismissing the notification
        // must restore.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        range(2, true);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1257);
        // Notification id 1257 carries the beep as its sound, its URI ending in the raw resource
        // id; the ringer is switched to normal and notification volume to maximum.
        assertTrue(notification.sound.toString().endsWith("/" + R.raw.beep_vw_connect));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        waitFor(() -> events() == 1);

        // Sending the delete intent stands for the user dismissing the notification.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
