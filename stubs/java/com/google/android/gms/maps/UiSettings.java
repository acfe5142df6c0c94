// Stand-in for Google's com.google.android.gms.maps.UiSettings (Google Play services cannot run here).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    // Nothing is drawn: there is no compass to show
    public void setCompassEnabled(boolean enabled) {
    }
}
