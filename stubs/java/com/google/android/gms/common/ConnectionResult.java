// Stand-in for Google's com.google.android.gms.common.ConnectionResult (Google Play services cannot run here).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
