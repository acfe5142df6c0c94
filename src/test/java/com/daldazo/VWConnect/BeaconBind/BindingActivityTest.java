/*
 * Drives the keyfob binding screen under Robolectric against a FakeKeyfob and the StandInServer,
 * checking one full bind and each way a bind can fail. setUp resets the app through
 * AppTestSupport, switches Bluetooth on and stores a logged-in user whose mail and password the
 * server also holds. bind() builds the screen and presses its bind button. Each test then has the
 * keyfob advertise and waits for the linked flag or for the error layout. tearDown waits for the
 * app's own threads before the next test starts.
 */
package com.daldazo.VWConnect.BeaconBind;

import static com.daldazo.VWConnect.AppTestSupport.follow;
import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Intro.IntroActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.Bluetooth.FakeKeyfob;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.Services.Utils;
import com.daldazo.VWConnect.VWConnect;

import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BindingActivityTest {

    StandInServer server;
    UserDataManager user;
    /**
     * JUnit builds a new instance of the class for each test method, so this FakeKeyfob and any
     * changes a test makes to its rssi, beacon, password, failing or silent fields do not carry
     * over.
     */
    FakeKeyfob keyfob = new FakeKeyfob("VOLKSWAGEN KEYFOB", 80);
    BindingActivity binding;
    ActivityController<BindingActivity> screen;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        // Bluetooth starts switched on; the Bluetooth-off test passes false as the first flag
        // before it builds the screen.
        FakeKeyfob.switchOn(true, true);
        user = new UserDataManager(RuntimeEnvironment.getApplication());
        user.setLogged(true);
        user.setMail("ana@vw.es");
        user.setUserPassword("secreta");
        // "reset" is the key type that the yes answer on the model screen stores (see
        // KeyfobModelVideoTest).
        user.setKeyType("reset");
        // The server must know the same mail and password for registration to succeed;
        // aServerErrorShowsTheError clears this map to make it fail.
        server.users.put("ana@vw.es", new StandInServer.User("secreta", "Ana", "Gil", "N"));
    }

    @After
    public void tearDown() throws Exception {
        // Waits for threads the app started, so work left over from one test does not run during
        // the next.
        FakeKeyfob.awaitAppThreads();
    }

    void bind() {
        // setup() runs create, start and resume, so the screen is showing before its bind button
        // is clicked and the search begins.
        screen = Robolectric.buildActivity(BindingActivity.class).setup();
        binding = screen.get();
        binding.findViewById(R.id.vinculateButton).performClick();
    }

    boolean failed() {
        // A visible error layout marks every failure path; the tests poll this with
        // waitFor(this::failed).
        return binding.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bindsANewKeyfobAndOpensTheWelcomeTour() throws Exception {
        bind();
        // advertise() is true here while the search listens, and false once the search has stopped
        // (see the timeout and pause tests).
        assertTrue(keyfob.advertise());
        waitFor(() -> user.getLinked());
        // the keyfob took the password (else it stays locked), then the new password, UUIDs, TX power, register
        String password = PreferenceManager.getDefaultSharedPreferences(binding).getString("vwBeaconPassword", null);
        // The stored password matches the keyfob's and differs from the factory one, so a new
        // password was written to it.
        assertEquals(password, keyfob.password);
        assertNotEquals(FakeKeyfob.PASSWORD, password);
        assertEquals(user.getVWBeaconUUID1(), keyfob.beacon);
        assertEquals(user.getVWBeaconUUID2(), keyfob.uuid2);
        // Writes are kept in order: password at 0, new password at 1, the two UUIDs at 2 and 3.
        // That makes 4 the TX power write and 5 the register write.
        assertEquals("0000fff5=06", keyfob.writes.get(4));
        assertEquals("27efff82=0000000000000000000000000000000011", keyfob.writes.get(5));
        assertEquals(FakeKeyfob.SERIAL, server.cars.get("ana@vw.es").keyfixLlavero);
        assertEquals("1", server.cars.get("ana@vw.es").tipoLlavero);
        assertEquals("1.4.2", PreferenceManager.getDefaultSharedPreferences(binding).getString("vwKeyUpdateString", null));
        waitFor(() -> sentEvent("LINKING_OK"));
        // region1 is private in VWConnect, so reflection reads the region the app now follows.
        Field followed = VWConnect.class.getDeclaredField("region1");
        followed.setAccessible(true);
        // The region's first identifier, printed as hex without its 0x prefix, must equal the
        // first 32 characters of UUID1.
        assertEquals(user.getVWBeaconUUID1().substring(0, 32),
                ((Region) followed.get(binding.getApplication())).getId1().toHexString().substring(2));
        assertEquals("¡Conectado!", ((TextView) binding.findViewById(R.id.labelPrefix)).getText().toString());
        TextView next = (TextView) binding.findViewById(R.id.vinculateButton);
        assertEquals("Continuar", next.getText().toString());
        // After a bind the same button reads "Continuar" and leads on to IntroActivity.
        next.performClick();
        follow(binding, IntroActivity.class);
    }

    @Test
    public void ignoresOtherAdvertisementsAndFailsAfter60Seconds() throws Exception {
        bind();
        // None of the three advertisements may bind: a keyfob with another name, this keyfob at
        // -55, and this keyfob at -40 with a beacon other than the factory one.
        FakeKeyfob other = new FakeKeyfob("OTRO LLAVERO", 80);
        other.advertise();
        keyfob.rssi = -55;
        keyfob.advertise();
        keyfob.rssi = -40;
        keyfob.beacon = "0000000000000000000000000000000000010003";
        keyfob.advertise();
        // idleFor moves the main looper's clock 60 s ahead, so the search timeout fires without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // No GATT connection was opened to either device.
        assertNull(other.gatt);
        assertNull(keyfob.gatt);
        assertTrue(failed());
        waitFor(() -> sentEvent("LINKING_ERROR"));
        keyfob.beacon = FakeKeyfob.FACTORY_BEACON;
        // Once the search has timed out, even the factory beacon finds nothing listening.
        assertFalse(keyfob.advertise());
        // Retry hides the error and brings back the bind button.
        binding.findViewById(R.id.retry_button).performClick();
        assertEquals(View.VISIBLE, binding.findViewById(R.id.vinculateButton).getVisibility());
        assertFalse(failed());
    }

    @Test
    public void aFailedWriteShowsTheErrorAndForgetsTheKeyfob() throws Exception {
        // The write of the first UUID fails on the keyfob.
        keyfob.failing = FakeKeyfob.UUID1;
        bind();
        keyfob.advertise();
        waitFor(this::failed);
        assertEquals(Utils.errorParser(Utils.BLUETOOTH_WRITING_ERROR), ShadowToast.getTextOfLatestToast());
        // Nothing from the failed bind is kept: no UUID1 and not linked.
        assertNull(user.getVWBeaconUUID1());
        assertFalse(user.getLinked());
        binding.findViewById(R.id.supportButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".BeaconBind.SupportAttentionActivity", nextScreen(binding));
        // a new search after the error runs its own 60 s, not what was left of the first one's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        binding.findViewById(R.id.retry_button).performClick();
        binding.findViewById(R.id.vinculateButton).performClick();
        // 30 s after the error plus 31 s gives 61 s from the first search, so a leftover timer
        // would have fired. The new search is only at 31 of its 60 s, so no error shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(failed());
    }

    @Test
    public void aKeyfobThatNeverAnswersFailsAfter5Seconds() throws Exception {
        // The keyfob sends no replies, so the toast carries the reading error, not the writing
        // one.
        keyfob.silent = true;
        bind();
        keyfob.advertise();
        waitFor(this::failed);
        assertEquals(Utils.errorParser(Utils.BLUETOOTH_READING_ERROR), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpDuringTheSearchStopsItAndOnReturnTheButtonBindsAgain() {
        bind();
        // Stopping the screen ends the search, so an advertisement now finds nothing listening.
        screen.pause().stop();
        assertFalse(keyfob.advertise());
        // Back in front, the bind button is enabled so a new search can start.
        screen.restart().resume();
        assertTrue(binding.findViewById(R.id.vinculateButton).isEnabled());
    }

    @Test
    public void aKeyfobThatRefusesThePasswordIsLocked() throws Exception {
        // The keyfob holds a password other than the one the app sends.
        keyfob.password = "0abfff60297e3da2cadf";
        bind();
        keyfob.advertise();
        waitFor(this::failed);
        assertEquals(Utils.errorParser(Utils.BLUETOOTH_DEVICE_LOCKED), ShadowToast.getTextOfLatestToast());
        // Exactly one password write: the app gives up on a refusal instead of retrying.
        assertEquals(1, keyfob.count(FakeKeyfob.PASS));
    }

    @Test
    public void aServerErrorShowsTheError() throws Exception {
        // With no users on the server, registration fails after the keyfob side is done.
        server.users.clear();
        bind();
        keyfob.advertise();
        waitFor(this::failed);
        assertFalse(user.getLinked());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndHelpOpensSupport() {
        FakeKeyfob.switchOn(false, true);
        bind();
        // The first started activity is discarded; the second is the request to enable Bluetooth.
        shadowOf(binding).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(binding).getNextStartedActivity().getAction());
        // Bluetooth is switched on before the result arrives, because an OK result makes the
        // screen start scanning.
        FakeKeyfob.switchOn(true, true);
        shadowOf(binding).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        // the search runs (an advertisement now would leave a binding going on after the test)
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The help button sits in the action bar's custom view, not in the screen layout.
        binding.getSupportActionBar().getCustomView().findViewById(R.id.helpButton).performClick();
        assertEquals(".BeaconBind.SupportAttentionActivity", nextScreen(binding));
    }
}
