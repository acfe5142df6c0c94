/*
 * Exercises the parking-place map inside MainActivity: the first-use tutorial, fixing and removing
 * the car's place, the walking route to it, and the address search. setUp resets the app and
 * server, grants location, camera and storage permissions, stores mail and plate, and builds
 * MainActivity. openMap marks the tutorial as seen, opens the map and keeps the GoogleMap that
 * getMapAsync hands back. User positions come from the shadow LocationManager, and reverse
 * look-ups from FoundGeocoder, whose static list setUp clears. Checks idle the main looper first,
 * so posted fragment changes and callbacks have run.
 */
package com.daldazo.VWConnect.Geoparking;

import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Geoparking.Tutorial.GeoparkingMainTutorialFragment;
import com.daldazo.VWConnect.Geoparking.Utils.SearchViewActivity;
import com.daldazo.VWConnect.Main.Fragments.FindMobileFragment;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.Main.NavigationDrawerFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeoparkingMapTest {

    /** The map screen makes a new Geocoder for every look-up: this one answers with {@link #found}. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        /**
         * Static, since each look-up uses a new Geocoder and the answer cannot live on one
         * instance; setUp clears it so addresses do not leak between tests.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the point and the maximum: any look-up gets the same list.
            return found;
        }
    }

    StandInServer server;
    Application app;
    SharedPreferences prefs;
    MainActivity main;
    GoogleMap map;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        UserDataManager user = new UserDataManager(app);
        user.setMail("ana@example.com");
        user.setCarPlate("1234ABC");
        FoundGeocoder.found.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        // Fragment transactions are posted, so the looper is idled before asking which fragment
        // fills content_frame.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void openMap() {
        // With geoStarted set the button opens the map; without it, the tutorial (see
        // firstUseShowsTheTutorialWhoseStartButtonOpensTheMap).
        prefs.edit().putBoolean("geoStarted", true).commit();
        main.findViewById(R.id.lastLocationButton).performClick();
        assertTrue(shown() instanceof GeoparkingMapFragment);
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
    }

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // simulateLocation notifies the registered listeners; idling then runs any work they
        // posted to the main thread.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertAt(double lat, double lng, LatLng point) {
        // A tolerance of 1e-6 degrees absorbs rounding as coordinates pass through LatLng and the
        // map.
        assertEquals(lat, point.latitude, 1e-6);
        assertEquals(lng, point.longitude, 1e-6);
    }

    @Test
    public void firstUseShowsTheTutorialWhoseStartButtonOpensTheMap() {
        // Continue on the geo tutorial from the drawer shows the main map tutorial; continue on
        // the find-mobile tutorial shows FindMobileFragment.
        main.onNavigationDrawerItemSelected(NavigationDrawerFragment.TUTORIAL_GEO_POSITION);
        shown();
        main.findViewById(R.id.continue_button).performClick();
        assertTrue(shown() instanceof GeoparkingMainTutorialFragment);
        main.onNavigationDrawerItemSelected(NavigationDrawerFragment.TUTORIAL_FIND_MOBILE);
        shown();
        main.findViewById(R.id.continue_button).performClick();
        assertTrue(shown() instanceof FindMobileFragment);
        // While geoStarted is unset, the last-location button opens the tutorial both from the
        // find-mobile screen and from the radar.
        main.findViewById(R.id.lastLocationButton).performClick();
        assertTrue(shown() instanceof GeoparkingMainTutorialFragment);
        main.putFragment(MainActivity.RADAR_FRAGMENT_KEY);
        shown();
        main.findViewById(R.id.lastLocationButton).performClick();
        assertTrue(shown() instanceof GeoparkingMainTutorialFragment);

        // Start records that the tutorial was seen and opens the map.
        main.findViewById(R.id.start_button).performClick();
        assertTrue(prefs.getBoolean("geoStarted", false));
        assertTrue(shown() instanceof GeoparkingMapFragment);
    }

    @Test
    @Config(shadows = FoundGeocoder.class)
    public void fixingThePlaceStoresSendsAndMarksItAndRemovingForgetsIt() throws Exception {
        openMap();
        // The first fix centres the camera on the user; the address reads "BUSCANDO..." because
        // the look-up finds nothing yet.
        moveTo(40.4168, -3.7038);
        assertAt(40.4168, -3.7038, map.getCameraPosition().target);
        assertEquals("BUSCANDO...", text(R.id.addTVFixed));

        // the user drags the map to where the car is
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle Mayor 1");
        address.setLocality("Madrid");
        FoundGeocoder.found.add(address);
        // Moving the camera looks up its new centre; the label joins address line and locality
        // with ", ".
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4155, -3.7074), 16));
        assertEquals("Calle Mayor 1, Madrid", text(R.id.addTVFixed));

        main.findViewById(R.id.geoBtn).performClick();
        // savedGeo holds "lat;lng;address" for the camera centre, not for the user's position.
        assertEquals("40.4155;-3.7074;Calle Mayor 1, Madrid", prefs.getString("savedGeo", null));
        assertEquals(1, map.getMarkers().size());
        assertAt(40.4155, -3.7074, map.getMarkers().get(0).getPosition());
        // With a place stored, the button switches from fixing to how-to-find.
        assertEquals(app.getString(R.string.geo_btn_how_to_find), text(R.id.geoBtn));
        // The place reaches the server off the main thread, so waitFor polls. x carries the
        // latitude and y the longitude.
        waitFor(() -> !server.places.isEmpty());
        assertEquals("ana@example.com", server.places.get(0).getString("email"));
        assertEquals("1234ABC", server.places.get(0).getString("matricula"));
        assertEquals("40.4155", server.places.get(0).getString("x"));
        assertEquals("-3.7074", server.places.get(0).getString("y"));

        main.findViewById(R.id.deleteGeo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown();
        // Removal clears savedGeo and the marker, recentres on the user's last position
        // 40.4168,-3.7038 and restores the fix label.
        assertNull(prefs.getString("savedGeo", null));
        assertTrue(map.getMarkers().isEmpty());
        assertAt(40.4168, -3.7038, map.getCameraPosition().target);
        assertEquals(app.getString(R.string.geo_btn_fix_loc), text(R.id.geoBtn));
    }

    @Test
    public void walkingRouteFromTheCurrentLocationToTheStoredPlaceFollowsTheUser() throws Exception {
        // Stored before the map opens, so the map reads the place back at start.
        prefs.edit().putString("savedGeo", "40.42;-3.7;Calle Mayor 1, Madrid").commit();
        openMap();
        // the stored place is read back: its marker and address
        assertAt(40.42, -3.7, map.getMarkers().get(0).getPosition());
        assertEquals("Calle Mayor 1, Madrid", text(R.id.addTVFixed));
        moveTo(40.41, -3.7);

        main.findViewById(R.id.geoBtn).performClick();
        // With a place stored, the button asks for a walking route; waitFor polls until its
        // polyline is drawn.
        waitFor(() -> !map.getPolylines().isEmpty());
        // Origin is the user's position and destination the stored place.
        assertTrue(server.requests.contains("/maps/api/directions/json?origin=40.41,-3.7&destination=40.42,-3.7&sensor=false&mode=walking"));
        assertEquals("(1,1 KM)", text(R.id.distTV));
        assertEquals("13 MIN", text(R.id.minTV));
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // The line runs from user to place, and the place stays the only marker.
        assertAt(40.41, -3.7, line.get(0));
        assertAt(40.42, -3.7, line.get(line.size() - 1));
        assertEquals(1, map.getMarkers().size());

        moveTo(40.4195, -3.7);
        // The route is redrawn from the new position: the wait ends only when the one polyline
        // starts at 40.4195, so the old line was replaced, not added to.
        waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().get(0).latitude == 40.4195);
        assertEquals("(56 M)", text(R.id.distTV));
        assertEquals("1 MIN", text(R.id.minTV));

        // an answer without a walking route says so
        ((GeoparkingMapFragment) shown()).getDistAndDuration(new JSONObject("{'routes':[],'status':'ZERO_RESULTS'}"));
        // Idling lets the posted label update run.
        shown();
        assertEquals("Ruta a pie no disponible", text(R.id.minTV));
        assertEquals("", text(R.id.distTV));
    }

    @Test
    public void addressSearchMovesTheMapToThePlacePicked() throws Exception {
        openMap();
        moveTo(40.4168, -3.7038);
        // Tapping the address opens SearchViewActivity for a result and passes the current label
        // as "address".
        main.findViewById(R.id.addTVFixed).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("BUSCANDO...", request.getCharSequenceExtra("address").toString());
        SearchViewActivity search = AppTestSupport.follow(main, SearchViewActivity.class);
        // The search screen's geocoder is private, so reflection fetches it to program its shadow.
        Field field = SearchViewActivity.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Geocoder geocoder = (Geocoder) field.get(search);

        // nothing found: the screen says so and stays
        ((TextView) search.findViewById(R.id.searchText)).setText("Calle que no existe");
        // The shadow geocoder has no places yet, so the not-found notice shows and the screen
        // stays open.
        search.findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchNotFound).getVisibility());
        assertFalse(search.isFinishing());

        Address place = new Address(Locale.getDefault());
        place.setLatitude(41.3851);
        place.setLongitude(2.1734);
        List<Address> found = new ArrayList<>();
        found.add(place);
        // From here the shadow answers with the Barcelona place.
        shadowOf(geocoder).setFromLocation(found);
        ((TextView) search.findViewById(R.id.searchText)).setText("Plaza de Catalunya, Barcelona");
        search.findViewById(R.id.searchButton).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric does not carry results between activities by itself, so receiveResult hands
        // the search's result to the map with the original request.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertAt(41.3851, 2.1734, map.getCameraPosition().target);

        // the place fixed now is the one picked
        main.findViewById(R.id.geoBtn).performClick();
        // Fixing now stores the picked centre.
        assertTrue(prefs.getString("savedGeo", null).startsWith("41.3851;2.1734;"));
    }
}
