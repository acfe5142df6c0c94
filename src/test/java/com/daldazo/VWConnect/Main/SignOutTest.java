/*
 * Tests signing out from the main screen. A Handler on the main looper takes the place of
 * AltBeacon's beacon service and keeps, in the followed set, the region ids it has been told to
 * start, each suffixed R or M. The test signs a user in with a linked keyfob, installs the
 * handler, stores two UUIDs and calls changedFollowedUUIDs, so the app starts following the
 * keyfob's regions. Cancelling the sign-out dialog keeps the user signed in with both entries
 * followed. Confirming it signs the user out, stops every region, opens LoginActivity and finishes
 * the main screen.
 */
package com.daldazo.VWConnect.Main;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.VWConnect;

import org.altbeacon.beacon.service.StartRMData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /** Stands in for AltBeacon's BeaconService: the regions it has been told to range (R) or monitor (M). */
    final Set<String> followed = new HashSet<>();
    /**
     * By this handler's mapping, message codes 2 and 3 are ranging and 4 and 5 monitoring; an even
     * code adds the region's entry and an odd code removes it, so code 4 for region id "a" adds "a
     * M" and code 5 removes it.
     */
    final Handler service = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // Any other message code is ignored.
            if (m.what < 2 || m.what > 5) return;
            String id = ((StartRMData) m.obj).getRegionData().getUniqueId() + (m.what < 4 ? " R" : " M");
            if (m.what % 2 == 0) followed.add(id); else followed.remove(id);
        }
    };

    @Test
    public void signOutAsksThenSignsOutAndStopsTheRegions() {
        AppTestSupport.reset();
        // The cast gives access to changedFollowedUUIDs, which the app class declares.
        VWConnect app = (VWConnect) RuntimeEnvironment.getApplication();
        UserDataManager user = new UserDataManager(app);
        user.setLogged(true);
        user.setKeyType("reset");
        user.setLinked(true);
        // the keyfob's regions are followed, as after binding, through the service stand-in
        AppTestSupport.beaconService(service);
        user.setVWBeaconUUID1("0123456789abcdef0123456789abcdef00010002");
        user.setVWBeaconUUID2("fedcba9876543210fedcba987654321000030004");
        app.changedFollowedUUIDs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.close_session_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sesion_msg), shadowOf(dialog).getMessage().toString());
        // Cancelling must change nothing: the user stays signed in, the screen stays open and both
        // entries are still followed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(user.getLogged());
        assertFalse(main.isFinishing());
        assertEquals(2, followed.size());

        main.findViewById(R.id.close_session_layout).performClick();
        // Confirming must send a stop for every started entry, leaving the set empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(user.getLogged());
        assertTrue(followed.isEmpty());
        assertEquals(".Login.LoginActivity", nextScreen(main));
        assertTrue(main.isFinishing());
    }
}
