/*
 * Shows a screen that, each time its view is built, disconnects the Bluetooth device, shows and
 * toggles a sound setting persisted under "vwAllowSound", and wires three navigation buttons.
 * Camera, last-location and radar taps hand off to the host, which must be a MainActivity because
 * the listeners cast getActivity() to it. The last-location button reads two default preferences,
 * "geoStarted" and "geoImage", to pick its target. Bluetooth callbacks from the manager are
 * forwarded to RadarFragment.
 */
package com.daldazo.VWConnect.Main.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldazo.VWConnect.Main.Fragments.Camera.CameraActivity;
import com.daldazo.VWConnect.Main.Fragments.Radar.RadarFragment;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothCallbacks;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.VWConnect;

public class FindMobileFragment extends Fragment implements VWBluetoothCallbacks{

    TextView title, subtitle;
    SharedPreferences sett;
    SharedPreferences.Editor prefsEditor;
    ImageView soundToggle;
    /**
     * In-memory copy of the sound setting; the initial true is replaced by the stored value in
     * onCreateView before any click can read it.
     */
    Boolean allowsound = true;

    //vytvorenie novej instancie FindMobileFragmentu
    public static FindMobileFragment newInstance(){
        FindMobileFragment findMobileFrag = new FindMobileFragment();
        return findMobileFrag;
    }

    //inicializacia fragmentu
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //ziskanie Bluetooth managera
        View v = inflater.inflate(R.layout.fragment_find_mobile, container, false);
        // Passes this fragment as the callbacks receiver, so bluetoothCallback below is the
        // handler for this manager.
        VWBluetoothManager btMngr = VWBluetoothManager.getInstance(getActivity(), this);

        //nastavenie fontov
        title = (TextView) v.findViewById(R.id.t1);
        subtitle = (TextView) v.findViewById(R.id.t2);
        title.setTypeface(VWConnect.getVWBold());
        subtitle.setTypeface(VWConnect.getVWNormal());

        //nastavenie nastaveni a odpojenie Bluetooth zariadenia
        soundToggle = (ImageView) v.findViewById(R.id.cb_sound);
        btMngr.disconnectDevice();
        // The preferences object is kept across view recreations and only looked up the first
        // time.
        if (sett == null) {
            sett = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        }

        //nacitanie nastavenia zvuku
        allowsound = sett.getBoolean("vwAllowSound", true);
        if (allowsound) {
            soundToggle.setImageResource(R.drawable.cb_on);
        } else {
            soundToggle.setImageResource(R.drawable.cb_off);
        }

        //prepinanie zvuku a ulozenie do SharedPreferences
        prefsEditor = sett.edit();
        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowsound) {
                    allowsound = false;
                    soundToggle.setImageResource(R.drawable.cb_off);
                    prefsEditor.putBoolean("vwAllowSound", allowsound);
                } else {
                    allowsound = true;
                    soundToggle.setImageResource(R.drawable.cb_on);
                    prefsEditor.putBoolean("vwAllowSound", allowsound);
                }
                // commit writes synchronously on each tap, so the new value is on disk before the
                // listener returns.
                prefsEditor.commit();
            }
        });

        //OnClickListener pre cameraButton - preposlanie na kameru
        ImageButton cameraButton = (ImageButton) v.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PackageManager pm = getActivity().getPackageManager();
                // On a device without a camera the tap does nothing.
                if (pm.hasSystemFeature("android.hardware.camera")) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    startActivity(intent);
                }
            }
        });

        //OnClickListener pre lastLocationButton - vypytanie posledneho parkovaneho miesta
        ImageButton lastLocationButton = (ImageButton) v.findViewById(R.id.lastLocationButton);
        // Order matters: if geoparking was never started the tutorial wins even when an image is
        // stored; otherwise a stored "geoImage" goes to geoImageSaved, and only with no image does
        // the map fragment open. E.g. geoStarted=true, geoImage set → geoImageSaved.
        lastLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //prepnutie fragmentu ak nie je zapnuty geoparkovanie
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("geoStarted", false)) {
                    ((MainActivity) getActivity()).putFragment("geoparking_tutorial_fragment");

                    //ak je ulozeny aktualny obrazok, tak sa spravi geoImageSaved
                } else if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("geoImage", null) != null) {
                    ((MainActivity) getActivity()).geoImageSaved();
                } else {
                    ((MainActivity) getActivity()).putFragment("geoparking_map_fragment");
                }
            }
        });

        //OnClickListener pre radarButton - prepnutie na radar
        ImageButton radarButton = (ImageButton) v.findViewById(R.id.radarButton);
        radarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).putFragment("radar_fragment");
            }
        });
        return v;
    }

    //odpojenie zariadenia cez RadarFragment
    @Override
    public void bluetoothCallback(int err) {
        // Whatever code the manager reports, the disconnect is delegated to the static
        // RadarFragment.dscDev.
        RadarFragment.dscDev();
    }

    @Override
    public void activateBluetooth() {

    }
}
