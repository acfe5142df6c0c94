/*
 * Robolectric tests of where StartActivity sends the user. Each test writes sign-in state through
 * UserDataManager, builds StartActivity with setup, then checks the next screen, either by opening
 * it with follow or by reading its class name with nextScreen. The fresh-install test also checks
 * the install request the server records.
 */
package com.daldazo.VWConnect;

import static com.daldazo.VWConnect.AppTestSupport.follow;
import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldazo.VWConnect.Login.LoginActivity;
import com.daldazo.VWConnect.Main.Fragments.Radar.RadarFragment;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    StandInServer server;
    UserDataManager user;

    /**
     * Runs before each test, so every launch sees the server returned by AppTestSupport.reset and
     * a UserDataManager on the test application.
     */
    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        user = new UserDataManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void freshInstallSendsTheInstallEventAndOpensSignIn() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The test waits on server.installs rather than reading it at once, so the request can
        // still arrive after setup returns.
        waitFor(() -> !server.installs.isEmpty());
        assertEquals("ANDROID", server.installs.get(0).optString("osTipo"));
        LoginActivity login = follow(start, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_button));
        assertTrue(start.isFinishing());
    }

    @Test
    public void signedInLinkedUserLandsOnTheRadar() {
        // Logged in, with a key type and linked: the case that reaches MainActivity, whose
        // content_frame must then hold a RadarFragment.
        user.setLogged(true);
        user.setKeyType("normal");
        user.setLinked(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = follow(start, MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RadarFragment);
    }

    @Test
    public void signedInWithoutKeyTypeGoesToTheAdvert() {
        // Logged in with no key type and not linked, so the expected next screen is
        // BtGpsAdvertActivity.
        user.setLogged(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(".Login.BtGpsAdvertActivity", nextScreen(start));
    }

    @Test
    public void keyTypeChosenButNotLinkedGoesToBinding() {
        user.setLogged(true);
        // A key type is set but linked is not, so the expected next screen is BindingActivity.
        user.setKeyType("reset");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(".BeaconBind.BindingActivity", nextScreen(start));
    }
}
