/*
 * Wraps calls to a remote JSON service. Each public method builds a JSON body, posts it with a
 * Volley JsonObjectRequest to PROXIMITY_URL plus an endpoint name, and queues it through the
 * HttpManager obtained from ServiceLocator. Results arrive later through the single Callback set
 * by setCallbacks, with a null error string on success and display text otherwise. Successful
 * login, key lookup, registration and beacon linking write into the user data manager. getKeyData
 * and registerBeacon read the mail, password, plate and model stored there, so they depend on an
 * earlier login or registration. A 400 response whose body parses as JSON is turned into text by
 * parseError.
 */
package com.daldazo.VWConnect.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Http.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximityManager {
    /**
     * Base address comes from the "proximity.url" system property, with a built-in default. Each
     * method appends an endpoint name directly, so the value must end with a slash: ".../rest/" +
     * "emailPassword" gives ".../rest/emailPassword".
     */
    static final String PROXIMITY_URL = System.getProperty("proximity.url", "https://api.carlink.example/service/v1/rest/");

    /**
     * Receives the outcome of every request. The first String is null on success. Otherwise it
     * holds one of three texts: the server-unreachable message, the text parseError builds from a
     * server code, or the generic unknown-error text followed by the HTTP status.
     */
    public interface Callback {
        public void loginCallback(String error);
        public void registerCallback(String error);
        public void registerBeaconCallback(String error);
        public void initSessionCallback(String error);
        /**
         * The second argument carries the server's "respuesta" text on success and is null on
         * every error path.
         */
        public void recoverPasswordCallback(String error, String response);
        /**
         * registerInstalledDevice, registerKPIEvent and saveGeolocation all report through this
         * method, so the call itself does not say which of them finished.
         */
        public void kpiCallback(String error, String ok);
    }

    /**
     * Used for string resources, package info and ServiceLocator lookups, both here and in the
     * response listeners. The listeners run after the method has returned, so this context must
     * stay usable until queued requests complete.
     */
    Context mContext = null;
    /**
     * Null until setCallbacks is called. Every listener checks for null, so requests still run and
     * still store data when no callback is set.
     */
    Callback mCallback = null;

    public ProximityManager (Context context) {
        mContext = context;
    }


    /**
     * Replaces any earlier callback. Listeners read this field when the response arrives, so
     * requests already queued report to whichever callback is set at that moment.
     */
    public void setCallbacks(Callback callback) {
        mCallback = callback;
    }

    /**
     * Posts the credentials and device details to "obtenerDatosUsuario". On success it saves the
     * profile and credentials locally, then calls loginCallback(null).
     */
    public void proximityLogin (final String mail, final String password) {

        // Lets the anonymous error listener reach the enclosing instance's parseError.
        final ProximityManager mStorage = this;
        String version = "";
        try {
            // If the package lookup throws, the exception is swallowed and appVersion is sent as
            // an empty string.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        }catch(Exception e){}
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", mail);
            jsonRequest.put("password", password);

            jsonRequest.put("deviceId", Build.SERIAL);
            // The four build fields are joined with " - " into a single text value.
            jsonRequest.put("deviceModel", Build.MANUFACTURER + " - " + Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT);
            jsonRequest.put("appVersion", version);
            jsonRequest.put("osVersion", Build.VERSION.RELEASE);
            jsonRequest.put("osTipo", "Android");
            jsonRequest.put("idioma", "es-ES");
        }
        catch(JSONException e) {
            // The request is still sent after a JSONException, carrying whatever fields were put
            // before it.
            e.printStackTrace();
        }
        JsonObjectRequest loginRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "obtenerDatosUsuario", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        String name = null;
                        String surname = null;
                        String premium = null;
                        try {
                            // getString throws on the first missing key, so any fields after it
                            // stay null too: with no "apellido", both surname and premium remain
                            // null.
                            name = response.getString("nombre");
                            surname = response.getString("apellido");
                            premium = response.getString("usuarioPortal");

                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // The profile is stored only when all three fields were read. Otherwise,
                        // values saved by an earlier login remain untouched.
                        if(name!=null &&surname!=null &&premium!=null) {
                            ServiceLocator.getInstance().getUserDataManager(mContext).setUserName(name);
                            ServiceLocator.getInstance().getUserDataManager(mContext).setUserSurName(surname);
                            ServiceLocator.getInstance().getUserDataManager(mContext).setUserPremium(premium);
                        }
                        // Credentials are saved on every successful response, even when the
                        // profile fields were missing. getKeyData and registerBeacon later send
                        // them back to the server.
                        ServiceLocator.getInstance().getUserDataManager(mContext).setMail(mail);
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserPassword(password);

                        // Success is reported even when the profile fields could not be read.
                        if(mCallback!=null) mCallback.loginCallback(null);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No networkResponse means no HTTP answer arrived, for example a timeout
                        // or no connection, so there is no status or body to inspect.
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.loginCallback(mContext.getString(R.string.ws_server_no_response));
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            // Only a 400 response is expected to carry a JSON body with an "error"
                            // code to translate.
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    // If the body is not valid JSON, the catch keeps the generic
                                    // unknown-error text.
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    err_code = mStorage.parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.loginCallback(err_code);
                            }
                            else {
                                // Any other status is appended to the generic text; a 500, for
                                // example, yields the unknown-error text followed by " 500".
                                if(mCallback!=null) mCallback.loginCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode);
                            }
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(loginRequest);
    }

    /**
     * Fetches the user's car key data from "obtenerKeyCar" using the stored mail and password, and
     * reports the outcome through initSessionCallback.
     */
    public void getKeyData () {
        final ProximityManager mStorage = this;

        // Only the stored password is checked; the mail is sent as stored, even if null.
        if(ServiceLocator.getInstance().getUserDataManager(mContext).getUserPassword() == null) {
            // Reported before the method returns and no request is made. The message is a fixed
            // English text, not a string resource.
            if(mCallback!=null) mCallback.initSessionCallback("You must Log in");
        }
        else {
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("email", ServiceLocator.getInstance().getUserDataManager(mContext).getMail());
                jsonRequest.put("password", ServiceLocator.getInstance().getUserDataManager(mContext).getUserPassword());

                jsonRequest.put("idioma", "es-ES");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest loginRequest = new JsonObjectRequest
                    (Request.Method.POST, PROXIMITY_URL + "obtenerKeyCar", jsonRequest, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("RESPONSE", response.toString());
                            String matricula = null;
                            String dscrModelo = null;
                            String tipoLlavero = null;
                            String keyfixLlavero = null;

                            try {
                                // If "keycar" is absent or the array is empty, a JSONException is
                                // thrown and caught below. All four values then stay null, nothing
                                // is stored, and success is still reported.
                                JSONArray keycars = response.getJSONArray("keycar");

                                JSONObject key = keycars.getJSONObject((0)); // only the first key is used
                                matricula = key.getString("matricula");
                                dscrModelo = key.getString("dscrModelo");
                                tipoLlavero = key.getString("tipoLlavero");
                                keyfixLlavero = key.getString("keyfixLlavero");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // tipoLlavero and keyfixLlavero only decide whether to store; the
                            // plate and model are the values that get saved.
                            if (matricula != null && dscrModelo != null && tipoLlavero != null && keyfixLlavero != null) {
                                ServiceLocator.getInstance().getUserDataManager(mContext).setCarPlate(matricula);
                                ServiceLocator.getInstance().getUserDataManager(mContext).setUserCarModel(dscrModelo);
                            }
                            // Called for every successful HTTP response, whether or not key data
                            // was stored.
                            if (mCallback != null) mCallback.initSessionCallback(null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse == null) {
                                if (mCallback != null)
                                    mCallback.initSessionCallback(mContext.getString(R.string.ws_server_no_response));
                                Log.e("test session", "unknown error");
                            } else {
                                Log.e("error code", "" + error.networkResponse.statusCode);
                                if (error.networkResponse.statusCode == 400) {
                                    String err_code = mContext.getString(R.string.ws_unknown_error);
                                    try {
                                        JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                        err_code = mStorage.parseError(err);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (mCallback != null) mCallback.initSessionCallback(err_code);
                                } else {
                                    if (mCallback != null)
                                        mCallback.initSessionCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode);
                                }
                            }
                        }
                    });

            // Access the RequestQueue through your singleton class.
            ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(loginRequest);
        }
    }

    /**
     * Asks the server to handle password recovery for the given address. On success the server's
     * "respuesta" text is passed as the second callback argument.
     */
    public void proximityRecoverPassword (final String mail) {

        final ProximityManager mStorage = this;

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", mail);

            jsonRequest.put("idioma", "es-ES");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "emailPassword", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        try {
                            // If "respuesta" is missing, getString throws and the catch reports
                            // (null, null), so the caller sees neither an error nor a text.
                            if(mCallback!=null) mCallback.recoverPasswordCallback(null, response.getString("respuesta"));
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                            if(mCallback!=null) mCallback.recoverPasswordCallback(null, null);
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.recoverPasswordCallback(mContext.getString(R.string.ws_server_no_response),null);
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    // Logs the decoded error body before it is translated.
                                    Log.i("RESPONSE ERROR",err.toString());
                                    err_code = mStorage.parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.recoverPasswordCallback(err_code,null);
                            }
                            else {
                                if(mCallback!=null) mCallback.recoverPasswordCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode,null);
                            }
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(loginRequest);
    }

    /**
     * Registers a user together with a car at "regUsuarioVehiculo". On success it treats the new
     * user as logged in by storing the same details locally, with no separate login call.
     */
    public void registerNewUser (final String name, final String surname, final String mail, final String password,
                                 final String plate, final String model) {

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("nombre", name);
            jsonRequest.put("apellido", surname);
            jsonRequest.put("email", mail);
            jsonRequest.put("password", password);
            // The ID number is always sent empty and the birth date is always the fixed value
            // shown.
            jsonRequest.put("dni", "");
            jsonRequest.put("fechaNacimiento", "01/01/1900");
            jsonRequest.put("dscrModelo", model);
            // Plate normalization: a plate containing a hyphen has every hyphen removed
            // ("1234-ABC" becomes "1234ABC"), and one without a hyphen gets an "E" prefix
            // ("1234ABC" becomes "E1234ABC"). plate must not be null: contains would throw a
            // NullPointerException, which this JSONException catch does not handle.
            if(plate.contains("-")) {
                jsonRequest.put("matricula", plate.replace("-",""));
            }
            else {
                jsonRequest.put("matricula", "E"+plate);
            }

            jsonRequest.put("idioma", "es-ES");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        // Gives the anonymous error listener access to parseError.
        final ProximityManager mStorage = this;
        JsonObjectRequest registerRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "regUsuarioVehiculo", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        String text = null;
                        try {
                            text = response.getString("respuesta");
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        /*
                        * Fake user login
                        */
                        ServiceLocator.getInstance().getUserDataManager(mContext).setMail(mail);
                        // These credentials are what getKeyData and registerBeacon later send, so
                        // a successful registration is enough for those calls.
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserPassword(password);
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserCarModel(model);
                        // Repeats the request's plate rule so the stored plate matches what the
                        // server received; keep both branches in step.
                        if(plate.contains("-")) {
                            ServiceLocator.getInstance().getUserDataManager(mContext).setCarPlate(plate.replace("-",""));
                        }
                        else {
                            ServiceLocator.getInstance().getUserDataManager(mContext).setCarPlate("E"+plate);
                        }
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserName(name);
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserSurName(surname);
                        // A new account is stored with premium flag "N" without asking the server.
                        ServiceLocator.getInstance().getUserDataManager(mContext).setUserPremium("N");

                        if(mCallback!=null) mCallback.registerCallback(null);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.registerCallback(mContext.getString(R.string.ws_server_no_response));
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    err_code = mStorage.parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.registerCallback(err_code);
                            }
                            else {
                                if(mCallback!=null) mCallback.registerCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode);
                            }
                        }
                    }
                });
        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(registerRequest);
    }

    /**
     * Reports the installed app and device details to "instalarDispositivo". The passed context is
     * used for package info and preferences, while mContext supplies the message strings.
     */
    public void registerInstalledDevice (final Context cntxt) {
        JSONObject jsonRequest = new JSONObject();
        try {
            String version = "";
            // Runs before any put, so if the package lookup throws, the broad catch leaves the
            // body empty and an empty JSON object is still posted.
            PackageInfo pInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
            version = pInfo.versionName;
            jsonRequest.put("deviceId", Build.SERIAL);
            jsonRequest.put("deviceModel", Build.MANUFACTURER + " - " + Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT);
            jsonRequest.put("appVersion", version);
            jsonRequest.put("osVersion", Build.VERSION.RELEASE);
            jsonRequest.put("osTipo", "ANDROID");
            jsonRequest.put("idioma", "es-ES");

            // Logs the body that is about to be sent.
            Log.i("JSON REQUEST",jsonRequest.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest installRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "instalarDispositivo", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        String text = null;
                        try {
                            text = response.getString("respuesta");
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // Success hands the server's "respuesta" text, or null if it is absent, to
                        // kpiCallback.
                        if(mCallback!=null) mCallback.kpiCallback(null, text);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On every kind of failure, the "fTime" flag in the default shared
                        // preferences is set to true before the error is reported.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
                        prefs.edit().putBoolean("fTime", true).apply();
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_server_no_response), null);
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    // Called without a saved outer reference; inside the anonymous
                                    // listener it still resolves to the enclosing
                                    // ProximityManager.
                                    err_code = parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.kpiCallback(err_code, null);
                            }
                            else {
                                if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode, null);
                            }
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(installRequest);
    }

    /**
     * Records a tagged event with a comment at "guardarEvento". Unlike getKeyData, the credentials
     * come from the arguments rather than from stored user data.
     */
    public void registerKPIEvent (final String tag, final String mail, final String pass, final String cmnt) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", mail);
            jsonRequest.put("password", pass);
            jsonRequest.put("deviceId", Build.SERIAL);
            jsonRequest.put("tag", tag);
            jsonRequest.put("comentarios", cmnt);
            // The catch covers any Exception, so a failure here still sends the fields put so far.
            jsonRequest.put("idioma", "es-ES");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest kpiRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "guardarEvento", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE KPI", response.toString());
                        String text = null;
                        try {
                            text = response.getString("respuesta");
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // The server's "respuesta" text, or null when it is absent, is passed as
                        // the second argument.
                        if(mCallback!=null) mCallback.kpiCallback(null, text);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_server_no_response), null);
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    err_code = parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.kpiCallback(err_code, null);
                            }
                            else {
                                if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode, null);
                            }
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(kpiRequest);
    }

    /**
     * Saves a parking location at "guardarGeolocalizacion". x and y are passed through as strings,
     * and z and the tag are fixed.
     */
    public void saveGeolocation (final String mail, final String plate, final String x, final String y, final String add) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", mail);
            jsonRequest.put("matricula", plate);
            jsonRequest.put("x", x);
            jsonRequest.put("y", y);
            jsonRequest.put("z", "0.0");
            jsonRequest.put("tag", "EXPLICIT_PARK");
            // Only spaces are encoded: "Calle Mayor 5" becomes "Calle%20Mayor%205", and other
            // characters stay unchanged. A null add throws a NullPointerException here. The catch
            // takes it, so the body is sent without "comentarios" and "idioma".
            jsonRequest.put("comentarios", add.replace(" ", "%20"));
            jsonRequest.put("idioma", "es-ES");
            // Logs the body that is about to be sent.
            Log.i("JSON REQUEST",jsonRequest.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest kpiRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "guardarGeolocalizacion", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        String text = null;
                        try {
                            text = response.getString("respuesta");
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // Success reports through kpiCallback, like the install and event calls.
                        if(mCallback!=null) mCallback.kpiCallback(null, text);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_server_no_response), null);
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    err_code = parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.kpiCallback(err_code, null);
                            }
                            else {
                                if(mCallback!=null) mCallback.kpiCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode, null);
                            }
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(kpiRequest);
    }

    /**
     * Links a key fob to the stored account and car at "establecerKeyCar", reading the mail,
     * password, model and plate saved by an earlier login, registration or getKeyData.
     */
    public void registerBeacon (final String keytype, String keyfix) {
        JSONObject jsonRequest = new JSONObject();
        try {
            String kt = "0";
            // "reset" maps to "1" and any other value to "0". keytype must not be null: equals
            // would throw a NullPointerException, which the JSONException catch does not handle,
            // so it reaches the caller before any request is queued.
            if(keytype.equals("reset")) kt = "1";
            jsonRequest.put("email", ServiceLocator.getInstance().getUserDataManager(mContext).getMail());
            jsonRequest.put("password", ServiceLocator.getInstance().getUserDataManager(mContext).getUserPassword());
            jsonRequest.put("dscrModelo", ServiceLocator.getInstance().getUserDataManager(mContext).getUserCarModel());
            jsonRequest.put("tipoLlavero", kt);
            jsonRequest.put("matricula", ServiceLocator.getInstance().getUserDataManager(mContext).getCarPlate());
            jsonRequest.put("keyfixLlavero", keyfix);

            jsonRequest.put("idioma", "es-ES");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        // Gives the anonymous error listener access to parseError.
        final ProximityManager mStorage = this;
        JsonObjectRequest registerRequest = new JsonObjectRequest
                (Request.Method.POST, PROXIMITY_URL + "establecerKeyCar", jsonRequest, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("RESPONSE", response.toString());
                        String text = null;
                        try {
                            text = response.getString("respuesta");
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // Stores the original keytype word, not the "0"/"1" code, and marks the
                        // account as linked, on every successful response whatever "respuesta"
                        // says.
                        ServiceLocator.getInstance().getUserDataManager(mContext).setKeyType(keytype);
                        ServiceLocator.getInstance().getUserDataManager(mContext).setLinked(true);

                        if(mCallback!=null) mCallback.registerBeaconCallback(null);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse == null) {
                            if(mCallback!=null) mCallback.registerBeaconCallback(mContext.getString(R.string.ws_server_no_response));
                            Log.e("test session", "unknown error");
                        }
                        else {
                            Log.e("error code", "" + error.networkResponse.statusCode);
                            if(error.networkResponse.statusCode == 400) {
                                String err_code = mContext.getString(R.string.ws_unknown_error);
                                try {
                                    JSONObject err = new JSONObject(HttpManager.byteArrayToString(error.networkResponse.data));
                                    err_code = mStorage.parseError(err);
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                if(mCallback!=null) mCallback.registerBeaconCallback(err_code);
                            }
                            else {
                                if(mCallback!=null) mCallback.registerBeaconCallback(mContext.getString(R.string.ws_unknown_error) + " " + error.networkResponse.statusCode);
                            }
                        }
                    }
                });
        // Access the RequestQueue through your singleton class.
        ServiceLocator.getInstance().getHttpManager(mContext).addToRequestQueue(registerRequest);
    }

    /**
     * Turns a 400 error body into display text. It reads the "error" field and replaces each known
     * server code with its localized string resource.
     */
    public String parseError(JSONObject err) {
        // The default stays when the body has no "error" field, so the result is never null.
        String err_code = mContext.getString(R.string.ws_unknown_error);
        try {
            err_code = err.getString("error");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        //Localized error list
        if(err_code.equals("ERROR_CODE_NEW_EMAIL_EXISTS")) err_code = mContext.getString(R.string.ERROR_CODE_NEW_EMAIL_EXISTS);
        // Examples: {"error":"ERROR_CODE_REQUEST_KO"} becomes the localized text, an unlisted code
        // such as "X" is returned unchanged, and {} yields the unknown-error text.
        if(err_code.equals("ERROR_CODE_REQUEST_KO")) err_code = mContext.getString(R.string.ERROR_CODE_REQUEST_KO);
        if(err_code.equals("ERROR_CODE_SAVE_DATA")) err_code = mContext.getString(R.string.ERROR_CODE_SAVE_DATA);
        if(err_code.equals("ERROR_CODE_USER_OR_PASS_NC")) err_code = mContext.getString(R.string.ERROR_CODE_USER_OR_PASS_NC);
        if(err_code.equals("ERROR_CODE_NO_CARS")) err_code = mContext.getString(R.string.ERROR_CODE_NO_CARS);
        if(err_code.equals("CONFIRMATION_MAIL")) err_code = mContext.getString(R.string.CONFIRMATION_MAIL);
        if(err_code.equals("ERROR_RECOVER_EMAIL")) err_code = mContext.getString(R.string.ERROR_RECOVER_EMAIL);
        if(err_code.equals("ERROR_EMAIL_NOT_FOUND")) err_code = mContext.getString(R.string.ERROR_EMAIL_NOT_FOUND);
        if(err_code.equals("ERROR_PASS_NT_CORRECT")) err_code = mContext.getString(R.string.ERROR_PASS_NT_CORRECT);
        if(err_code.equals("ERROR_SOME_DEVICE_INFO_EMPTY")) err_code = mContext.getString(R.string.ERROR_SOME_DEVICE_INFO_EMPTY);
        if(err_code.equals("ERROR_NIF_FORMAT")) err_code = mContext.getString(R.string.ERROR_NIF_FORMAT);
        if(err_code.equals("ERROR_BIRTH_FORMAT")) err_code = mContext.getString(R.string.ERROR_BIRTH_FORMAT);

        // The result goes straight to the caller's callback as the error message.
        return err_code;
    }
}
