package com.daldazo.VWConnect.Main;

import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app is version 1.0 (manifest); the stand-in server says which versions are the minimum and the current one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The update URL the server returns; seeing it stored under "updateUrl" is how start knows the
     * versions have been answered.
     */
    static final String URL = "http://127.0.0.1/vwconnect.apk";
    StandInServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        server.urlActualizacion = URL;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserDataManager user = new UserDataManager(RuntimeEnvironment.getApplication());
        user.setLogged(true);
        user.setKeyType("normal");
        user.setLinked(true);
    }

    /** Opens the main screen and waits until the versions have been answered; returns its update dialog or null. */
    AlertDialog start(String minimum, String current) throws Exception {
        // These version strings are compared with the app's 1.0.
        server.versionMinima = minimum;
        server.versionActual = current;
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        waitFor(() -> URL.equals(PreferenceManager.getDefaultSharedPreferences(main).getString("updateUrl", null)));
        // Null when the check showed no dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * These fields are set by start and read by the helpers and the tests.
     */
    ActivityController<MainActivity> screen;
    MainActivity main;

    void assertOpensTheUpdate(AlertDialog dialog) {
        assertEquals(main.getString(R.string.app_update_msg), shadowOf(dialog).getMessage());
        // The positive button has to start a VIEW intent whose data is exactly URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
    }

    @Test
    public void belowTheMinimumTheUpdateIsMandatory() throws Exception {
        // The minimum 1.1 is above 1.0, so the update is mandatory.
        AlertDialog dialog = start("1.1", "1.2");
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
        assertOpensTheUpdate(dialog);
        // a main screen opened later, once the versions are known, asks again
        screen.pause().stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertOpensTheUpdate(again);
    }

    @Test
    public void belowTheCurrentVersionTheUpdateIsOffered() throws Exception {
        // 0.9 is not above 1.0 but 1.0.1 is, so the update is only offered.
        AlertDialog dialog = start("0.9", "1.0.1");
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Even after being dismissed, the same dialog's positive button still opens the URL.
        assertOpensTheUpdate(dialog);
    }

    @Test
    public void anUpToDateAppShowsNothing() throws Exception {
        // 0.10 is below 1.0, and 1.0.0 counts as equal to 1.0, so nothing is shown.
        assertNull(start("0.10", "1.0.0"));
    }
}
