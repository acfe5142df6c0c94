/*
 * Lets the user pick a parking spot on a map, save it, and later follow a walking route from the
 * device back to it. The mode is chosen by the "savedGeo" preference, stored as "lat;lng;address".
 * While nothing is saved, the centre crosshair and the camera-idle listener keep LAT, LNG and
 * mAddress on the map centre, and the first location fix re-centres the camera. Once a spot is
 * saved, a marker is shown, and a second button press starts route mode. In route mode each
 * location fix runs drawRoute, which downloads Directions JSON on a background task and parses it
 * on another, then shows distance, duration and a polyline.
 */
package com.daldazo.VWConnect.Geoparking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.daldazo.VWConnect.Geoparking.Utils.DirectionsJSONParser;
import com.daldazo.VWConnect.Geoparking.Utils.SearchViewActivity;
import com.daldazo.VWConnect.Main.Fragments.Camera.CameraActivity;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoparkingMapFragment extends Fragment implements OnMapReadyCallback, LocationListener{

    Activity mActivity = null;
    MapView _mapView;
    private GoogleMap _googleMap;
    /**
     * Candidate or saved parking spot and the route destination. It is set by the camera-idle
     * listener or by location fixes while nothing is saved, and parsed from "savedGeo" otherwise.
     */
    Double LAT = 0.0;
    Double LNG = 0.0;
    /**
     * Latest device position from onLocationChanged. It is the route origin and where the camera
     * returns after removal, and it stays 0.0,0.0 until the first fix arrives.
     */
    Double mLAT = 0.0;
    Double mLNG= 0.0;
    Button geoBtn;
    TextView distDir;
    TextView timeDir;
    ImageView cMarker;
    View v;
    ImageView locGeo;
    /**
     * Kept so clearRoute can add the saved-spot marker back after GoogleMap.clear() wipes the map.
     */
    MarkerOptions mMarker;
    Bitmap markericon;
    ImageView removeGeo;
    ImageView photoGeo;
    TextView addTVFixed;
    String mAddress;
    PolylineOptions lineOptions;
    DirectionsParserTask parserTask;
    private LocationManager locationManager;
    /**
     * True while route mode is active. Location fixes then redraw the route instead of stopping
     * updates, and clearRoute re-adds the marker.
     */
    boolean drawnRoute = false;
    RelativeLayout distanceLayout;

    /**
     * Returns null for a null activity, so callers must check the result before adding the
     * fragment.
     */
    public static GeoparkingMapFragment newInstance(MainActivity activity) {

        if (activity == null) {
            return null;
        }

        GeoparkingMapFragment fragment = new GeoparkingMapFragment();
        fragment.mActivity = activity;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){

        v = inflater.inflate(R.layout.fragment_geoparking_map, container, false);

        Log.i("GEO MAP", "ON CREATE VIEW");


        cMarker = (ImageView)v.findViewById(R.id.centerMarker);
        addTVFixed = (TextView) v.findViewById(R.id.addTVFixed);

        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.geo_car_on);
        Bitmap b=bitmapdraw.getBitmap();
        Log.i("MARKER", "WIDTH: " + (int) getResources().getDimension(R.dimen.marker_width) + " HEIGHT: " + (int) getResources().getDimension(R.dimen.marker_height));
        // getDimension yields pixels as a float, which is truncated to int. The car drawable is
        // scaled to those pixels without filtering and reused for every marker.
        markericon = Bitmap.createScaledBitmap(b, (int) getResources().getDimension(R.dimen.marker_width), (int) getResources().getDimension(R.dimen.marker_height), false);



        locGeo = (ImageView)v.findViewById(R.id.loc_icon);

        distanceLayout = (RelativeLayout)v.findViewById(R.id.distanceLayout);
        timeDir = (TextView)v.findViewById(R.id.minTV);
        distDir = (TextView)v.findViewById(R.id.distTV);

        removeGeo = (ImageView)v.findViewById(R.id.deleteGeo);
        // Removing the saved spot goes through a non-cancelable yes/no dialog; only the positive
        // button changes state.
        removeGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle("");
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getString(R.string.geo_remove_dialog));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The flag is reset before clearRoute, so clearRoute does not re-add the
                        // marker and the map is left empty.
                        drawnRoute = false;

                        clearRoute();
                        // Stops the per-fix route redraws. locationManager was assigned in
                        // onMapReady, so it is set by the time this button can be pressed.
                        locationManager.removeUpdates(GeoparkingMapFragment.this);


                        // With the key gone, geoBtn and onLocationChanged treat the fragment as
                        // being in pick mode again.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("savedGeo").commit();


                        geoBtn.setVisibility(View.VISIBLE);
                        geoBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_geo));
                        geoBtn.setText(getString(R.string.geo_btn_fix_loc));

                        timeDir.setText("");
                        distDir.setText("");

                        cMarker.setVisibility(View.VISIBLE);
                        // Re-attaching the idle listener makes panning update the candidate spot
                        // again. The camera returns to the last device fix at zoom 16.
                        _googleMap.setOnCameraIdleListener(cameraIdleListener);
                        CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngZoom(new LatLng(mLAT, mLNG), 16);
                        _googleMap.animateCamera(cameraUpdate);

                        removeGeo.setVisibility(View.GONE);
                        locGeo.setImageResource(R.drawable.icon_loc);
                        photoGeo.setVisibility(View.VISIBLE);
                        distanceLayout.setVisibility(View.GONE);



                        // The address field opens the search screen again, which it only does in
                        // pick mode.
                        addTVFixed.setClickable(true);



                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });


        photoGeo = (ImageView)v.findViewById(R.id.photoGeo);
        photoGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Location updates are stopped before MainActivity takes over for the photo
                    // capture.
                    if (locationManager != null) locationManager.removeUpdates(GeoparkingMapFragment.this);
                    ((MainActivity) getActivity()).geoCapturePressed();
            }
        });

        geoBtn = (Button)v.findViewById(R.id.geoBtn);
        geoBtn.setTypeface(VWConnect.getVWNormal());
        // The same button does two jobs. With a saved spot it starts route mode; without one it
        // saves the current candidate.
        geoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedGeo", null) != null){

                    // Index 0 is latitude, 1 is longitude and 2 is the address, matching the
                    // string written by the save branch below.
                    String[] splitedGeo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedGeo", null).split(";");
                    LAT = Double.parseDouble(splitedGeo[0]);
                    LNG = Double.parseDouble(splitedGeo[1]);
                    mAddress = splitedGeo[2];

                    mMarker = new MarkerOptions().position(new LatLng(LAT, LNG)).icon(BitmapDescriptorFactory.fromBitmap(markericon));


                    // The guard and the hidden button keep repeated presses from starting more
                    // than one set of location updates and route downloads.
                    if (!drawnRoute){

                        drawnRoute = true;

                        geoBtn.setVisibility(View.INVISIBLE);
                        // The first route uses whatever mLAT/mLNG hold now. Later fixes redraw it
                        // via onLocationChanged.
                        drawRoute();
                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // Network and GPS are both requested with 0 ms and 0 m minimums, so every
                        // fix from either provider reaches onLocationChanged.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, GeoparkingMapFragment.this);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GeoparkingMapFragment.this);
                        distanceLayout.setVisibility(View.VISIBLE);
                        distanceLayout.bringToFront();
                    }

                }else {

                    // For example, LAT 40.4168, LNG -3.7038 and address "A, B" are stored as
                    // "40.4168;-3.7038;A, B" via Double.toString concatenation.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("savedGeo", LAT + ";" + LNG + ";" + mAddress).commit();

                    // The same spot is also sent to the proximity manager, together with the
                    // user's mail and car plate, with the coordinates as strings.
                    ServiceLocator.getInstance().getProximityManager(getActivity()).saveGeolocation(ServiceLocator.getInstance().getUserDataManager(getActivity()).getMail(), ServiceLocator.getInstance().getUserDataManager(getActivity()).getCarPlate(), LAT + "", LNG + "", mAddress);

                    geoBtn.setVisibility(View.VISIBLE);
                    geoBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_geo_light));
                    geoBtn.setText(getString(R.string.geo_btn_how_to_find));




                    // Detaching the idle listener freezes LAT/LNG, so later panning does not move
                    // the saved spot. The marker replaces the centre crosshair.
                    mMarker = new MarkerOptions().position(new LatLng(LAT, LNG)).icon(BitmapDescriptorFactory.fromBitmap(markericon));
                    _googleMap.addMarker(mMarker);
                    _googleMap.setOnCameraIdleListener(null);
                    cMarker.setVisibility(View.INVISIBLE);

                    removeGeo.setVisibility(View.VISIBLE);
                    locGeo.setImageResource(R.drawable.empty_car);
                    photoGeo.setVisibility(View.INVISIBLE);
                    distanceLayout.setVisibility(View.GONE);


                    //BUSCADOR
                    addTVFixed.setClickable(false);


                }
            }
        });

        addTVFixed.setTypeface(VWConnect.getVWNormal());
        // Opens the search screen with the current address text. Request code 6969 is matched in
        // onActivityResult.
        addTVFixed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent search = new Intent(getActivity(), SearchViewActivity.class);
                search.putExtra("address", addTVFixed.getText());
                startActivityForResult(search, 6969);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.stay_still);


            }
        });

        ImageButton findMobileButton = (ImageButton) v.findViewById(R.id.findMobileButton);
        findMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).putFragment("find_mobile_fragment");
            }
        });

        ImageButton cameraButton = (ImageButton)v.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera screen opens only when the device reports a camera feature; otherwise
                // the tap does nothing.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    startActivity(intent);
                }
            }
        });

        ImageButton radarButton = (ImageButton) v.findViewById(R.id.radarButton);
        radarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).putFragment("radar_fragment");
            }
        });
        
        // The MapView lifecycle is forwarded by hand. onResume is called immediately so the map
        // renders while the fragment is already running.
        _mapView = (MapView)v.findViewById(R.id.mapView);
        _mapView.onCreate(savedInstanceState);

        _mapView.onResume();

        // A failure here is only printed; map setup continues with getMapAsync.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The remaining setup, including restoring a saved spot and requesting location, happens
        // in onMapReady.
        _mapView.getMapAsync(this);

        return v;
    }

    @Override
    public void onLocationChanged(final Location location) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        mLAT = location.getLatitude();
        mLNG = location.getLongitude();

        CameraUpdate cameraUpdate = null;

        // In saved mode mMarker is already set, by onMapReady or geoBtn, because both set it
        // before requesting updates. The camera frames the marker and the device together.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedGeo", null) != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(mMarker.getPosition());
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));

            LatLngBounds bounds = builder.build();

            int width = _mapView.getWidth();
            int height = _mapView.getHeight();
            // With a MapView 1080 px wide, the padding is (int)(1080 * 0.15) = 162 px on each
            // edge.
            int padding = (int) (width * 0.15); // offset from edges of the map, 15% of its width

            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        }else{
            // In pick mode the candidate spot follows the device, and its address comes from a
            // synchronous Geocoder lookup.
            mAddress = getAddress(location.getLatitude(), location.getLongitude());
            LAT = location.getLatitude();
            LNG = location.getLongitude();

            cameraUpdate =  CameraUpdateFactory.newLatLngZoom(latLng, 16);

        }

        // Route mode keeps updates running and re-downloads the route on each fix without moving
        // the camera. Otherwise the camera moves once and updates stop, so the centring is
        // one-shot.
        if (drawnRoute){
            drawRoute();

        }else{
            _googleMap.animateCamera(cameraUpdate);
            locationManager.removeUpdates(this);

        }




        // Shows the address of the candidate, or of the saved spot in saved mode, since mAddress
        // is only reassigned in pick mode.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                addTVFixed.setText(mAddress);
                locGeo.requestFocus();
            }
        });


    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Runs asynchronously: the download task hands its result to the parser task, which draws the
     * polyline and sets the distance and time text.
     */
    private void drawRoute(){

        LatLng origin = new LatLng(mLAT, mLNG);
        LatLng dest = new LatLng(LAT, LNG);

        String url = getDirectionsUrl(origin, dest);

        DirectionsDownloadTask directionsDownloadTask = new DirectionsDownloadTask();

        directionsDownloadTask.execute(url);

    }

    /**
     * GoogleMap.clear() removes every marker and polyline. The saved-spot marker is put back only
     * while route mode is on.
     */
    private void clearRoute(){

        _googleMap.clear();
        if (drawnRoute) _googleMap.addMarker(mMarker);
    }

    /**
     * Rebuilds the screen from the "savedGeo" preference, so a saved spot survives view
     * recreation. It then starts location updates in both modes.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        Log.i("GEO MAP", "MAP READY");

        _googleMap = googleMap;
        // Needs location permission already granted, because setMyLocationEnabled throws
        // SecurityException without it.
        _googleMap.setMyLocationEnabled(true);
        _googleMap.getUiSettings().setCompassEnabled(true);

        // Returning true consumes marker taps, so the default info window and camera move do not
        // happen.
        _googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // Declared final so the UI-thread runnable below can read it.
        final String savedGeo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedGeo", null);
        if (savedGeo != null){
            String[] splitedGeo = savedGeo.split(";");
            LAT = Double.parseDouble(splitedGeo[0]);
            LNG = Double.parseDouble(splitedGeo[1]);
            mAddress = splitedGeo[2];

            mMarker = new MarkerOptions().position(new LatLng(LAT, LNG)).icon(BitmapDescriptorFactory.fromBitmap(markericon));
            _googleMap.addMarker(mMarker);
            _googleMap.setOnCameraIdleListener(null);
            cMarker.setVisibility(View.INVISIBLE);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    addTVFixed.setText(mAddress);
                    removeGeo.setVisibility(View.VISIBLE);
                    locGeo.setImageResource(R.drawable.empty_car);
                }
            });

            geoBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_geo_light));
            geoBtn.setText(getString(R.string.geo_btn_how_to_find));

            photoGeo.setVisibility(View.INVISIBLE);

            //BUSCADOR
            addTVFixed.setClickable(false);

        }else{
            photoGeo.setVisibility(View.VISIBLE);
            addTVFixed.setClickable(true);
        }


        // The idle listener is attached only in pick mode. Location updates start in both modes,
        // and in saved mode without a route the first fix frames both points and then stops
        // updates.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (savedGeo == null){
                    _googleMap.setOnCameraIdleListener(cameraIdleListener);
                }

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, GeoparkingMapFragment.this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GeoparkingMapFragment.this);

            }
        });


    }

    /**
     * Makes the camera target the candidate spot after every pan or zoom, including the camera
     * moves started by location fixes and by search results.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {

            Location location = new Location("");
            location.setLatitude(_googleMap.getCameraPosition().target.latitude);
            location.setLongitude(_googleMap.getCameraPosition().target.longitude);
            location.setTime(new Date().getTime());

            // Geocoder.getFromLocation is a blocking call, and it runs here on the UI thread after
            // each camera stop.
            mAddress = GeoparkingMapFragment.this.getAddress(location.getLatitude(), location.getLongitude());
            LAT = location.getLatitude();
            LNG = location.getLongitude();
            addTVFixed.setText(mAddress);
            locGeo.requestFocus();
        }
    };

    /**
     * If the download fails, data stays "". The parser's JSONObject constructor then throws,
     * routes stay null, and neither the polyline nor the distance text changes.
     */
    private class DirectionsDownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            // For storing data from web service
            try {
                // Fetching the data from web service
                data = directionsDownloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Stored in a field so onPause can cancel the parsing step.
            parserTask = new DirectionsParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }


    /** A method to download json data from url */
    private String directionsDownloadUrl(String strUrl) throws IOException {
        // Exceptions inside the try are logged, and "" is returned. Only the stream close in
        // finally can throw the declared IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // Lines are appended without separators, which is fine for JSON because newlines there
            // are only whitespace.
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d("EXCEPTION", "ERROR GETTIN INDICATIONS: " + e.toString());
        } finally {
            if (iStream != null) iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /** A class to parse the directions JSON into routes */
    private class DirectionsParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> > {


        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            // Stays null if parsing throws, and onPostExecute then skips drawing.
            List<List<HashMap<String, String>>> routes = null;

            try {

                jObject = new JSONObject(jsonData[0]);
                // toString(4) pretty-prints with 4-space indentation for the log only.
                Log.i("JOBJECT", jObject.toString(4));

                // Runs on the background thread and posts its text updates to the UI thread
                // itself.
                getDistAndDuration(jObject);

                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return routes;

        }


        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // lineOptions is replaced for every route in the loop. With two routes in the result,
            // only the second route's options remain afterwards.
            lineOptions = null;

            // Traversing through all the routes
            if (result != null){
                for(int i=0;i<result.size();i++){
                    ArrayList<LatLng> points = new ArrayList<LatLng>();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for(int j=0;j<path.size();j++){
                        HashMap<String,String> point = path.get(j);

                        // Each point is a map with string keys "lat" and "lng" as produced by
                        // DirectionsJSONParser, and both are parsed back to doubles.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions = new PolylineOptions();
                    lineOptions.addAll(points);
                    lineOptions.width(10);
                    lineOptions.color(ContextCompat.getColor(getActivity(), R.color.vw_light_blue));

                }


                Log.i("GEO", "PLILYLINE ADDED!");
                // Drawing the polyline of the last route in the Google Map
                if (drawnRoute){
                    if(lineOptions != null) {
                        clearRoute();
                        _googleMap.addPolyline(lineOptions);
                    }
                }

            }

        }
    }


    /**
     * For origin 40.0,-3.0 and destination 40.1,-3.1 this yields base +
     * "json?origin=40.0,-3.0&destination=40.1,-3.1&sensor=false&mode=walking". The base can be
     * overridden with the "directions.url" system property.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest){

        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;


        String sensor = "sensor=false";

        String mode = "mode=walking";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+mode;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/")+output+"?"+parameters;

        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before onCreateView has created the MapView, hence the null check.
        if (_mapView != null) {
            _mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _mapView.onPause();

        // Only a parser task that is still running is cancelled, with interruption allowed.
        if (parserTask != null){
            if (parserTask.getStatus() == AsyncTask.Status.RUNNING){
                parserTask.cancel(true);
            }
        }
    }


    @Override
    public void onDetach() {
        // Clears the map, leaves route mode, stops location updates and destroys the MapView. This
        // ends the work started by geoBtn and onMapReady.
        super.onDetach();
        if (_googleMap != null) clearRoute();
        drawnRoute = false;
        if (locationManager != null) locationManager.removeUpdates(GeoparkingMapFragment.this);
        _mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mapView.onLowMemory();
    }


    /**
     * Reads only the first route's first leg. For example, duration "1 hour 5 mins" becomes "1
     * HORA 5 MIN", "2 hours" becomes "2 HORAS", and distance "1.2 km" shows as "(1.2 KM)".
     */
    public void getDistAndDuration(JSONObject jObj) {
        try {

            JSONArray obj = jObj.getJSONArray("routes");
            JSONObject routes = obj.getJSONObject(0);
            JSONArray legs = routes.getJSONArray("legs");
            JSONObject steps = legs.getJSONObject(0);

            JSONObject distObj = steps.getJSONObject("distance");
            JSONObject durObj = steps.getJSONObject("duration");

            final String textDist = distObj.getString("text");
            final String textDur = durObj.getString("text");

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    distDir.setText("(" + textDist.toUpperCase() + ")");
                    // "days" is replaced before "day", so "2 days" becomes "2 DÍAS" rather than
                    // picking up a stray "s" from the "day" replacement.
                    timeDir.setText(textDur.replace("hour", "hora")
                            .replace("mins", "min")
                            .replace("days", "días")
                            .replace("day", "día").toUpperCase());
                }
            });


        } catch (Exception e) {
            // Any missing field, for example an empty "routes" array that makes getJSONObject(0)
            // throw, shows the Spanish "walking route not available" message and blanks the
            // distance.
            e.printStackTrace();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    timeDir.setText("Ruta a pie no disponible");
                    distDir.setText("");
                }
            });


        }
    }

    /**
     * Returns "" when the fragment is detached and "BUSCANDO..." when the lookup fails or finds
     * nothing. Otherwise it returns the first address line and locality joined by ", ".
     */
    String getAddress(Double lat , Double lng) {
        String mAddress = "";
        if (getActivity()!=null) {

            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            try {
                // Only one result is requested, and the lookup blocks until the geocoder answers.
                addresses = geocoder.getFromLocation(lat, lng, 1);

            } catch (IOException ioException) {
                // Catch network or other I/O problems
                Log.e("Last position", "service not available", ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                Log.e("Last position", "invalid lat long used. Latitude = " + lat + ", Longitude = " + lng, illegalArgumentException);
            }

            if (addresses == null) {
                mAddress =  "BUSCANDO...";
            } else if (addresses.size() == 0) {
                mAddress =  "BUSCANDO...";
            } else {
                mAddress = (addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality());
            }
        }

        return mAddress;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the search screen started with 6969 are handled. On RESULT_OK the
        // camera moves to the returned "lat"/"lng" extras at zoom 16, with 0 for a missing extra.
        if (requestCode == 6969) {

            if (resultCode == Activity.RESULT_OK) {
                Log.i("TAG", "RESULT OK");



                CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngZoom(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)), 16);
                // In pick mode the camera-idle listener then makes the searched place the new
                // candidate spot and address.
                _googleMap.animateCamera(cameraUpdate);
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("TAG", "RESULT CANCELED");
            }

        }
        // The superclass is called for every request code, including ones this fragment ignores.
        super.onActivityResult(requestCode, resultCode, data);


    }

}
