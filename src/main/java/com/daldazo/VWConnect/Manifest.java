/*
 * Holds the app's custom maps permission name as a constant string.
 */
package com.daldazo.VWConnect;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.daldazo.VWConnect.permission.MAPS_RECEIVE";
    }
}
