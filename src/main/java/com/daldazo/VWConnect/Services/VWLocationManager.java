/*
 * Keeps the freshest known fix in memory and writes it to the default SharedPreferences only when
 * savePosition is called. The constructor seeds the fix from cached locations and subscribes to
 * updates that overwrite it; the getters return only what was last saved.
 */
package com.daldazo.VWConnect.Services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

// Sigue la posicion (GPS y red) desde que arranca la app y guarda donde se vieron las llaves por ultima vez
public class VWLocationManager {

    // Claves de la ultima posicion guardada
    private static final String LAST_LAT = "lastPositionLat";
    private static final String LAST_LNG = "lastPositionLng";
    private static final String LAST_TIME = "lastPositionTime";

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    Context mContext;
    LocationManager mLocationManager;
    Location mLastLocation = null;

    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each update replaces the fix whatever its provider or accuracy, so a coarse network
            // fix arriving after a GPS one wins.
            mLastLocation = location;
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
    };

    public VWLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                try {
                    Location last = mLocationManager.getLastKnownLocation(provider);
                    // Keeps the newer of the cached fixes: a GPS fix timed 1000 and a network fix
                    // timed 2000 leave the network one as the seed.
                    if (last != null && (mLastLocation == null || last.getTime() > mLastLocation.getTime())) {
                        mLastLocation = last;
                    }
                    // Updates come at most every 10 s and only after 10 m of movement, delivered
                    // on the main looper so this can run on a thread without one.
                    mLocationManager.requestLocationUpdates(provider, 10000, 10, mListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // Without permission, that provider is skipped for the life of this object;
                    // the other may still work.
                    Log.e("VWLocationManager", "Sin permiso de localización para " + provider);
                }
            }
        }
    }

    // Guarda la ultima posicion conocida y la hora actual
    public void savePosition() {
        if (mLastLocation == null) {
            Log.i("VWLocationManager", "No hay posición que guardar");
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(LAST_LAT, String.valueOf(mLastLocation.getLatitude()))
                .putString(LAST_LNG, String.valueOf(mLastLocation.getLongitude()))
                .putLong(LAST_TIME, System.currentTimeMillis())
                .commit();
    }

    // Hora (ms) en que se guardo la ultima posicion; 0 si no hay ninguna
    public long getLastSavedTime() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(LAST_TIME, 0);
    }

    public double getLastSavedLatitude() {
        // Nothing saved yields 0.0; check getLastSavedTime() for 0 to tell that apart from a real
        // position.
        return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(mContext).getString(LAST_LAT, "0"));
    }

    public double getLastSavedLongitude() {
        return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(mContext).getString(LAST_LNG, "0"));
    }
}
