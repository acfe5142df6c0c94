// Stand-in for Google's com.google.android.gms.maps.model.BitmapDescriptor (Google Play services cannot run here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
