/*
 * Persists the signed-in user's profile, car details and beacon settings as separate entries in
 * the app's default SharedPreferences. Every setter opens an editor and calls commit(), so the
 * value is on disk before the setter returns. Getters read straight from the preferences and give
 * null or false for anything never stored. The beacon entries can be cleared in one edit, and
 * random hex strings are produced for callers that need fresh values.
 */
package com.daldazo.VWConnect.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;

public class UserDataManager {

    // Claves de las preferencias
    private static final String LOGGED = "vwLogged";
    private static final String KEY_TYPE = "vwKeyType";
    private static final String LINKED = "vwLinked";
    private static final String MAIL = "vwMail";
    private static final String PASSWORD = "vwUserPassword";
    private static final String NAME = "vwUserName";
    private static final String SURNAME = "vwUserSurName";
    private static final String PREMIUM = "vwUserPremium";
    private static final String CAR_PLATE = "vwCarPlate";
    private static final String CAR_MODEL = "vwUserCarModel";
    private static final String BEACON_UUID1 = "vwBeaconUUID1";
    private static final String BEACON_UUID2 = "vwBeaconUUID2";
    private static final String BEACON_MAC = "vwBeaconMac";
    // VWBluetoothManager lee esta clave directamente
    private static final String BEACON_PASSWORD = "vwBeaconPassword";

    private SharedPreferences mPrefs;

    public UserDataManager(Context context) {
        // The default preferences file is shared with VWLocationManager (lastPosition* keys) and
        // VWVersions (updateUrl), so new key names must not clash with theirs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Sesion

    public boolean getLogged() {
        return mPrefs.getBoolean(LOGGED, false);
    }

    public void setLogged(boolean logged) {
        // commit() blocks until the value is written to disk, so a read right after this call sees
        // it.
        mPrefs.edit().putBoolean(LOGGED, logged).commit();
    }

    public String getMail() {
        // Null until setMail has stored a value; storing null through setMail removes the key,
        // since Editor.putString treats null as remove.
        return mPrefs.getString(MAIL, null);
    }

    public void setMail(String mail) {
        mPrefs.edit().putString(MAIL, mail).commit();
    }

    public String getUserPassword() {
        return mPrefs.getString(PASSWORD, null);
    }

    public void setUserPassword(String password) {
        mPrefs.edit().putString(PASSWORD, password).commit();
    }

    public String getUserName() {
        return mPrefs.getString(NAME, null);
    }

    public void setUserName(String name) {
        mPrefs.edit().putString(NAME, name).commit();
    }

    public void setUserSurName(String surname) {
        mPrefs.edit().putString(SURNAME, surname).commit();
    }

    public void setUserPremium(String premium) {
        mPrefs.edit().putString(PREMIUM, premium).commit();
    }

    // Coche

    public String getCarPlate() {
        return mPrefs.getString(CAR_PLATE, null);
    }

    public void setCarPlate(String plate) {
        mPrefs.edit().putString(CAR_PLATE, plate).commit();
    }

    public String getUserCarModel() {
        return mPrefs.getString(CAR_MODEL, null);
    }

    public void setUserCarModel(String model) {
        mPrefs.edit().putString(CAR_MODEL, model).commit();
    }

    // Llavero

    public String getKeyType() {
        return mPrefs.getString(KEY_TYPE, null);
    }

    public void setKeyType(String keyType) {
        mPrefs.edit().putString(KEY_TYPE, keyType).commit();
    }

    public boolean getLinked() {
        // False both when never linked and after setLinked(false); resetBeaconInfo does not touch
        // this flag or the key type.
        return mPrefs.getBoolean(LINKED, false);
    }

    public void setLinked(boolean linked) {
        mPrefs.edit().putBoolean(LINKED, linked).commit();
    }

    public String getVWBeaconUUID1() {
        return mPrefs.getString(BEACON_UUID1, null);
    }

    public void setVWBeaconUUID1(String uuid) {
        mPrefs.edit().putString(BEACON_UUID1, uuid).commit();
    }

    public String getVWBeaconUUID2() {
        return mPrefs.getString(BEACON_UUID2, null);
    }

    public void setVWBeaconUUID2(String uuid) {
        mPrefs.edit().putString(BEACON_UUID2, uuid).commit();
    }

    public String getVWBeaconMac() {
        return mPrefs.getString(BEACON_MAC, null);
    }

    public void setVWBeaconMac(String mac) {
        mPrefs.edit().putString(BEACON_MAC, mac).commit();
    }

    public void setVWBeaconPassword(String password) {
        mPrefs.edit().putString(BEACON_PASSWORD, password).commit();
    }

    // Olvida la contraseña, los UUIDs y la MAC del llavero
    public void resetBeaconInfo() {
        // All four removals go through one editor and one commit, so they are written together;
        // session, car, LINKED and KEY_TYPE entries stay.
        mPrefs.edit()
                .remove(BEACON_PASSWORD)
                .remove(BEACON_UUID1)
                .remove(BEACON_UUID2)
                .remove(BEACON_MAC)
                .commit();
    }

    // n bytes aleatorios en hexadecimal (minusculas)
    public String generateNewByteArray(int n) {
        // n is a byte count: n = 16 yields 32 hex characters, n = 0 an empty string, and a
        // negative n throws NegativeArraySizeException.
        byte[] bytes = new byte[n];
        // A new SecureRandom per call; nothing is kept between calls.
        new SecureRandom().nextBytes(bytes);
        return Utils.byteArrayToHex(bytes);
    }
}
