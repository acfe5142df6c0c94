package com.daldazo.VWConnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.Services.ServiceLocator;

import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What the tests share: the stand-in server, static state reset, waiting for the server's answers. */
public class AppTestSupport {

    public static StandInServer server;

    /** Robolectric keeps static fields between the tests of one run: start each test from scratch. */
    public static StandInServer reset() {
        // Clears the singletons so each test builds fresh managers against a fresh server.
        ServiceLocator.instance = null;
        VWBluetoothManager.instance = null;
        server = StandInServer.start();
        // Clears users, cars and events left by an earlier test.
        server.reset();
        return server;
    }

    /**
     * Robolectric gave the app's own bind of AltBeacon's service a null binder (the app catches what that throws);
     * the later binds, RegionBootstrap's, get a messenger on this handler.
     */
    public static void beaconService(Handler service) {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets the app's own pending bind run before the binder is registered, so
        // only the later binds receive the messenger.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), new Messenger(service).getBinder());
    }

    /** Runs the main looper until the condition holds (the answers of Volley arrive from its threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second cap. The 20 ms sleep gives Volley threads time to post their answers.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final check's pass queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean sentEvent(String tag) {
        for (StandInServer.Event e : server.events) {
            if (e.tag.equals(tag)) return true;
        }
        return false;
    }

    /** The screen an activity opened next, or null. */
    public static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started or the intent names no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }

    /** Opens the screen that an activity started, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the list, so calling nextScreen first leaves
        // nothing for follow.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but got " + next);
        }
        // setup() runs create, start and resume, as the system would.
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
