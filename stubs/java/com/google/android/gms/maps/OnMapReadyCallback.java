// Stand-in for Google's com.google.android.gms.maps.OnMapReadyCallback (Google Play services cannot run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
