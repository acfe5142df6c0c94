/*
 * Lazily builds and caches one object of each service type behind a single static locator. Each
 * getter creates its object on the first call, handing it the application context, and returns the
 * cached one after that, so the context given on later calls is not used. After the static
 * instance is set to null, the next getInstance starts with no cached services.
 */
package com.daldazo.VWConnect.Services;

import android.content.Context;

import com.daldazo.VWConnect.Services.Http.HttpManager;

public class ServiceLocator {

    // Unica instancia (los tests la ponen a null entre ejecuciones)
    public static ServiceLocator instance = null;

    private ProximityManager mProximityManager = null;
    private UserDataManager mUserDataManager = null;
    private HttpManager mHttpManager = null;
    private VWVersions mVersions = null;
    private VWLocationManager mLocationManager = null;
    private Utils mUtils = null;

    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public ProximityManager getProximityManager(Context context) {
        if (mProximityManager == null) {
            mProximityManager = new ProximityManager(context.getApplicationContext());
        }
        return mProximityManager;
    }

    public UserDataManager getUserDataManager(Context context) {
        if (mUserDataManager == null) {
            mUserDataManager = new UserDataManager(context.getApplicationContext());
        }
        return mUserDataManager;
    }

    public HttpManager getHttpManager(Context context) {
        if (mHttpManager == null) {
            mHttpManager = new HttpManager(context.getApplicationContext());
        }
        return mHttpManager;
    }

    public VWVersions getVersions(Context context) {
        if (mVersions == null) {
            // Building VWVersions sends its versions request at once, so the first call here
            // starts network traffic through getHttpManager.
            mVersions = new VWVersions(context.getApplicationContext());
        }
        return mVersions;
    }

    public VWLocationManager getLocationManager(Context context) {
        if (mLocationManager == null) {
            mLocationManager = new VWLocationManager(context.getApplicationContext());
        }
        return mLocationManager;
    }

    public Utils getUtils() {
        if (mUtils == null) {
            // Utils has no instance fields, so sharing one object saves only the allocation.
            mUtils = new Utils();
        }
        return mUtils;
    }
}
