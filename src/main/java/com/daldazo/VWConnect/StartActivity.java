package com.daldazo.VWConnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.daldazo.VWConnect.BeaconBind.BindingActivity;
import com.daldazo.VWConnect.Login.BtGpsAdvertActivity;
import com.daldazo.VWConnect.Login.LoginActivity;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.Services.ProximityManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;

/**
 * Launch router. It records the app install once, opens the screen that fits the stored login, key
 * and link state, then closes itself.
 */
public class StartActivity extends AppCompatActivity implements ProximityManager.Callback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserDataManager dataMngr = new UserDataManager(StartActivity.this);

        // Primer KPI de 'Instalacion App'

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fTime", true)) {

            // The flag is cleared before the registration request, so registration is only tried
            // on the first launch, even if that request fails.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("fTime", false).apply();

            // Callbacks are set before the request so its reply can reach kpiCallback.
            ServiceLocator.getInstance().getProximityManager(this).setCallbacks(this);
            ServiceLocator.getInstance().getProximityManager(this).registerInstalledDevice(this);

        }

        Intent intent;

        // - - - - - - - Comprobamos flujo para ver qué pantalla abrir - - - - - - - //

        if (dataMngr.getLogged()) {
            if (dataMngr.getKeyType() == null) {
                // Usuario logeado pero sin tipo de llave - -> CONTINUAR FLUJO
                intent = new Intent(this, BtGpsAdvertActivity.class);
            } else {
                if (dataMngr.getLinked() == true) {
                    // Llave seleccionada y vinculada --> Mostrar mapa con su coche
                    intent = new Intent(this, MainActivity.class);
                } else {
                    // Llave seleccionada pero no vinculada --> Mostrar pantalla de vinculación
                    intent = new Intent(this, BindingActivity.class);
                }
            }
        } else {
            // Usuario no logeado--> Mostrar pantalla LOGIN
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        // Finishing here keeps Back from returning to this screen, which has no layout.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect) this.getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears only when the stored activity is this one, so an activity that has already replaced
     * it keeps its place.
     */
    private void clearReferences() {
        Activity currActivity = ((VWConnect) this.getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) this.getApplication()).setCurrentActivity(null);
    }

    @Override
    public void loginCallback(String e) {
        // Vacía porque no hay tareas
    }

    @Override
    public void registerCallback(String e) {
        // Vacía porque no hay tareas
    }

    @Override
    public void recoverPasswordCallback(String s, String response) {
        // Vacía porque no hay tareas
    }

    @Override
    public void initSessionCallback(String e) {
        // Vacía porque no hay tareas
    }

    @Override
    public void registerBeaconCallback(String s) {
        // Vacía porque no hay tareas
    }

    @Override
    public void kpiCallback(String error, String response) {
        if (error != null) {
            Log.i("KPI", "ERROR: " + error);
        } else {
            Log.i("KPI", "RESPONSE: " + response);
        }
    }

}
