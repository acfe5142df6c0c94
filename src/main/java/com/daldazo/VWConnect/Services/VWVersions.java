/*
 * Asks the server, once per object, for the minimum and current app versions and compares them
 * with the installed versionName. The request starts in the constructor and goes through the
 * shared Volley queue. Its success or error handler sets mustUpdate and canUpdate, stores the
 * update URL, marks the info as received and notifies the single registered Callback. A Callback
 * registered after that is notified by a posted main-thread task instead. Both flags stay false
 * until an answer arrives, and are cleared when anything fails.
 */
package com.daldazo.VWConnect.Services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VWVersions {

    public interface Callback {
        void gotVersionsInfo();
    }

    Context mContext;
    /**
     * Only one requester is kept; a later setInfoRequester replaces it.
     */
    Callback mRequester = null;

    boolean mGotInfo = false;
    boolean mMustUpdate = false;
    boolean mCanUpdate = false;

    public VWVersions(Context context) {
        mContext = context;
        requestVersions();
    }

    // Quien quiere enterarse; si la informacion ya ha llegado se le avisa cuando su pantalla este lista
    public void setInfoRequester(final Callback requester) {
        mRequester = requester;
        if (mGotInfo) {
            // Posting means the callback never runs inside setInfoRequester itself, but on a later
            // pass of the main loop.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requester.gotVersionsInfo();
                }
            });
        }
    }

    public boolean mustUpdate() {
        return mMustUpdate;
    }

    public boolean canUpdate() {
        return mCanUpdate;
    }

    private void requestVersions() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("osTipo", "ANDROID");
            jsonRequest.put("idioma", "es-ES");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest versionsRequest = new JsonObjectRequest
                (Request.Method.POST, ProximityManager.PROXIMITY_URL + "obtenerVersiones", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE VERSIONS", response.toString());
                        try {
                            String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                            // Versions compare by number, not text: app 1.2 against versionMinima
                            // 1.10 compares 2 with 10, so an update is required.
                            mMustUpdate = compareVersions(appVersion, response.getString("versionMinima")) < 0;
                            mCanUpdate = compareVersions(appVersion, response.getString("versionActual")) < 0;
                            // Stored under updateUrl in the default preferences; skipped if
                            // anything above throws.
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                    .putString("updateUrl", response.getString("urlActualizacion")).commit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // A missing field, a non-numeric version part or an unknown package
                            // all land here and clear both flags, even one already set above.
                            mMustUpdate = false;
                            mCanUpdate = false;
                        }
                        // Runs after success and failure alike, so a registered requester hears
                        // back whichever way the request ends.
                        gotInfo();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VERSIONS", "No version info: " + error);
                        mMustUpdate = false;
                        mCanUpdate = false;
                        gotInfo();
                    }
                });

        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(versionsRequest);
    }

    private void gotInfo() {
        mGotInfo = true;
        if (mRequester != null) {
            mRequester.gotVersionsInfo();
        }
    }

    // Compara numericamente cada parte separada por puntos: <0 si v1 es anterior a v2
    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // Missing parts count as 0, so 1.2 and 1.2.0 compare equal.
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = i < p1.length ? Integer.parseInt(p1[i].trim()) : 0;
            int n2 = i < p2.length ? Integer.parseInt(p2[i].trim()) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }
}
