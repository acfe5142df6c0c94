/*
 * Shows the last saved position from VWLocationManager. If the saved time is 0, it hides the map,
 * address and time and shows only the no-position text. Otherwise it formats the time and
 * reverse-geocodes the coordinates on a background thread; back on the UI thread it sets the
 * address and asks the MapView for its map. onMapReady then places a marker and centres the
 * camera. mPosition, mTime and mAddress are all set before getMapAsync, so onMapReady can read
 * them. The MapView is forwarded the fragment's lifecycle calls.
 */
package com.daldazo.VWConnect.Main.Fragments.Radar;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.VWLocationManager;
import com.daldazo.VWConnect.VWConnect;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Muestra donde se vieron las llaves por ultima vez (la posicion que guarda VWLocationManager.savePosition()):
 * el mapa con la marca, la direccion y la hora.
 */
public class LastPositionFragment extends Fragment implements OnMapReadyCallback {

    MapView mMapView;
    TextView mAddressText;
    TextView mTimeText;
    TextView mNoPositionText;
    /**
     * Marker position, address and formatted time; read by onMapReady, so they must be filled
     * before the map is requested.
     */
    LatLng mPosition;
    String mAddress;
    String mTime;

    public static LastPositionFragment newInstance() {
        LastPositionFragment fragment = new LastPositionFragment();
        return fragment;
    }

    public LastPositionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_last_position, container, false);

        TextView title = (TextView) v.findViewById(R.id.lastPositionTitle);
        title.setTypeface(VWConnect.getVWBold());
        mAddressText = (TextView) v.findViewById(R.id.lastPositionAddress);
        mAddressText.setTypeface(VWConnect.getVWNormal());
        mTimeText = (TextView) v.findViewById(R.id.lastPositionTime);
        mTimeText.setTypeface(VWConnect.getVWNormal());
        mNoPositionText = (TextView) v.findViewById(R.id.lastPositionNone);
        mNoPositionText.setTypeface(VWConnect.getVWNormal());

        mMapView = (MapView) v.findViewById(R.id.lastPositionMap);
        // A standalone MapView must get onCreate with the saved state before use; the overrides
        // below forward resume, pause, destroy and low memory to it.
        mMapView.onCreate(savedInstanceState);

        VWLocationManager locationManager = ServiceLocator.getInstance().getLocationManager(getActivity());
        long time = locationManager.getLastSavedTime();

        // A saved time of 0 is taken as no position stored.
        if (time == 0) {
            // No hay ninguna posicion guardada
            mMapView.setVisibility(View.GONE);
            mAddressText.setVisibility(View.GONE);
            mTimeText.setVisibility(View.GONE);
            mNoPositionText.setVisibility(View.VISIBLE);
        } else {
            mPosition = new LatLng(locationManager.getLastSavedLatitude(), locationManager.getLastSavedLongitude());
            // Formatted in the device's locale and time zone, e.g. "05/03/2021 14:07".
            mTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(time));

            mTimeText.setText(mTime);
            mNoPositionText.setVisibility(View.GONE);

            // La direccion se pide a la red: fuera del hilo de la interfaz, y el mapa cuando ya se tiene
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAddress = getAddress(mPosition.latitude, mPosition.longitude);
                    // post runs the block on the UI thread, where the text view can be written and
                    // getMapAsync called.
                    mAddressText.post(new Runnable() {
                        @Override
                        public void run() {
                            mAddressText.setText(mAddress);
                            // The map is requested only after the address is known, so the marker
                            // title always has it, even when it is empty.
                            mMapView.getMapAsync(LastPositionFragment.this);
                        }
                    });
                }
            }).start();
        }

        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Title shows the address and the snippet shows the time of the saved position.
        googleMap.addMarker(new MarkerOptions().position(mPosition).title(mAddress).snippet(mTime));
        // Zoom level 16 centred on the saved point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 16));
    }

    /**
     * Returns the first line of the first match, or "" when there is no match or the geocoder
     * throws IOException; that empty string is then shown and used as the marker title.
     */
    String getAddress(double lat, double lng) {
        Geocoder geocoder = new Geocoder(mAddressText.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.e("Last position", "service not available", e);
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after the fragment's own onResume; the MapView does not resume by itself.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tied to the fragment's view, since the MapView belongs to that view.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
