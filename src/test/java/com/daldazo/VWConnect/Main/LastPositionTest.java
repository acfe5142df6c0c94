/*
 * Checks that the place where the keys were last seen is stored when they are lost, and that the
 * last-position page shows it. GPS fixes are fed through the shadow LocationManager and ranging
 * results through RingThePhoneTest.range, and the stored latitude is read from default
 * SharedPreferences under lastPositionLat. A shadow Geocoder turns one coordinate pair into an
 * address and records the thread that asked, so the test can confirm the lookup ran off the test's
 * thread. A second test checks that keys never seen store nothing and that the radar button then
 * shows the empty state.
 */
package com.daldazo.VWConnect.Main;

import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static com.daldazo.VWConnect.RingThePhoneTest.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Main.Fragments.Radar.LastPositionFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.RingThePhoneTest;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LastPositionTest.BarcelonaGeocoder.class)
public class LastPositionTest {

    /** Robolectric's geocoder answers per instance, and the screen makes its own: this one knows one place. */
    @Implements(Geocoder.class)
    public static class BarcelonaGeocoder {
        /**
         * Set on every lookup and compared with the test's thread once the address has appeared.
         */
        static Thread asked;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            asked = Thread.currentThread();
            Address address = new Address(Locale.getDefault());
            // Only the exact pair 41.3874, 2.1686 gives the address; any other place gives "?", so
            // a wrong stored position shows up as a wrong text.
            address.setAddressLine(0, lat == 41.3874 && lng == 2.1686 ? "Plaça de Catalunya, Barcelona" : "?");
            return Collections.singletonList(address);
        }
    }

    SharedPreferences prefs;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // The static region flag is forced to false, so each test starts outside the region.
        ReflectionHelpers.setStaticField(VWConnect.class, "mInBeaconRegion", false);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Sets up a linked keyfob through RingThePhoneTest before any ranging is fed in.
        RingThePhoneTest.linkedKeyfob();
        ServiceLocator.getInstance().getLocationManager(app); // follows the location from app start
    }

    /** The phone moves on: the app asked for a location every 10 s at most. */
    static void moveTo(double lat, double lng) {
        // Advancing 11 seconds first puts the new fix past the 10-second interval, so it is
        // delivered and not held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Time and elapsed realtime are set to now, so the fix counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String savedLat() {
        return prefs.getString("lastPositionLat", null);
    }

    @Test
    public void keysSeenThenLostTwiceStoreThePlaceThatTheDrawerShows() throws Exception {
        moveTo(40.4168, -3.7038);
        // Trace: at 40.4168 the keys are seen and that latitude is already stored; at 41.3874 they
        // are seen and lost once and the stored value stays 40.4168; only the second loss in a row
        // stores 41.3874.
        range(1, true);
        assertEquals("40.4168", savedLat());
        moveTo(41.3874, 2.1686);
        range(1, true);
        range(1, false);
        assertEquals("40.4168", savedLat());
        range(1, false);
        assertEquals("41.3874", savedLat());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.last_position_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LastPositionFragment);
        // the address comes from the network: asked off the screen's thread
        TextView address = (TextView) main.findViewById(R.id.lastPositionAddress);
        // The address is awaited because the lookup runs on another thread, which the next line
        // checks is not the test's.
        waitFor(() -> address.getText().toString().equals("Plaça de Catalunya, Barcelona"));
        assertFalse(BarcelonaGeocoder.asked == Thread.currentThread());
        // The time must have the form dd/MM/yyyy HH:mm, digits only.
        assertTrue(((TextView) main.findViewById(R.id.lastPositionTime)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        ((MapView) main.findViewById(R.id.lastPositionMap)).getMapAsync(map -> {
            // Both the first marker and the camera target must sit on the stored place.
            assertEquals(new LatLng(41.3874, 2.1686), map.getMarkers().get(0).getPosition());
            assertEquals(new LatLng(41.3874, 2.1686), map.getCameraPosition().target);
        });
        waitFor(() -> sentEvent("FEATURE_LAST_LOCATION"));
    }

    @Test
    public void keysNeverSeenStoreNothingAndTheRadarButtonSaysSo() {
        moveTo(40.4168, -3.7038);
        // Two losses with no sighting before them must leave lastPositionLat absent.
        range(1, false);
        range(1, false);
        assertFalse(prefs.contains("lastPositionLat"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // lastLocGeo on the radar opens the last-position page, which shows its no-position view
        // and hides the map.
        main.findViewById(R.id.lastLocGeo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lastPositionNone).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lastPositionMap).getVisibility());
    }
}
