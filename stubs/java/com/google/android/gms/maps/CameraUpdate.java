// Stand-in for Google's com.google.android.gms.maps.CameraUpdate (Google Play services cannot run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    // Float.NaN: the zoom stays as it is
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
