/*
 * Shows the battery level of a Bluetooth LE key. On view creation it either asks the system to
 * enable Bluetooth or starts a scan under a progress dialog and a 30-second timeout. The manager
 * reports back through bluetoothCallback: a connect triggers a battery read, a battery result
 * fills in the percentage display and then disconnects, and any other disconnect shows an error.
 * Timeout, refused Bluetooth and unexpected disconnect all send the user back to the radar entry
 * through NavigationDrawerFragment.selectItem. The fromButton and btRequested flags and the
 * timeout handler carry state from one callback to the next.
 */
package com.daldazo.VWConnect.Main.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldazo.VWConnect.Main.NavigationDrawerFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothCallbacks;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.Utils;
import com.daldazo.VWConnect.VWConnect;

public class CellFragment extends Fragment implements com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothCallbacks {

    /**
     * Obtained in onCreateView with this fragment as the callback target. onResume, startScan and
     * every callback use it, so it must be set before any of them runs.
     */
    VWBluetoothManager btMngr;

    TextView t1,t2,t3,t4,t5,t6,t7;

    ImageView mStackImage = null;
    TextView mStackText = null;
    Handler _timeoutHandler = null;
    /**
     * Scan timeout in milliseconds: 30 * 1000 = 30000, so the connection error dialog appears
     * after 30 seconds without a result.
     */
    int _searchTimeOut = 30 * 1000;
    ProgressDialog ringProgressDialog = null;
    /**
     * Set just before parseBattery disconnects on purpose. The BLUETOOTH_DISCONNECTED callback
     * that follows is then swallowed and the flag reset, instead of showing the connection error.
     */
    private boolean fromButton = false;
    // Ya se ha pedido activar el Bluetooth y falta la respuesta: no se pide dos veces
    private boolean btRequested = false;

    public static CellFragment newInstance() {
        CellFragment fragment = new CellFragment();
        return fragment;
    }

    public CellFragment() {

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the pending timeout runnable so the error dialog is not built after the fragment
        // is destroyed.
        if(_timeoutHandler != null) _timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume(){
        super.onResume();
        // onCreateView runs before onResume. When startScan has already launched the enable
        // request, btRequested is true and the system prompt is not opened a second time. Request
        // code 1 is the one onActivityResult checks.
        if(!btRequested && btMngr.isBTEnabled() == Utils.BLUETOOTH_DISABLED) {
            Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTintent, 1);
        }
        // GPS is checked on every resume, whatever the Bluetooth state.
        if(!btMngr.isGPSEnabled())
            btMngr.showGPSDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cell, container, false);

        t1 = (TextView) v.findViewById(R.id.t1);
        t2 = (TextView) v.findViewById(R.id.t2);
        t3 = (TextView) v.findViewById(R.id.t3);
        t4 = (TextView) v.findViewById(R.id.t4);
        t5 = (TextView) v.findViewById(R.id.t5);
        t6 = (TextView) v.findViewById(R.id.t6);
        t7 = (TextView) v.findViewById(R.id.t7);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());
        t3.setTypeface(VWConnect.getVWNormal());
        t4.setTypeface(VWConnect.getVWNormal());
        t5.setTypeface(VWConnect.getVWNormal());
        t6.setTypeface(VWConnect.getVWNormal());
        t7.setTypeface(VWConnect.getVWNormal());


        // Must run before startScan below, which queries this manager.
        btMngr = VWBluetoothManager.getInstance(getActivity(), this);
        mStackImage = (ImageView)v.findViewById(R.id.stack_image);
        mStackText = (TextView)v.findViewById(R.id.stack_text);

        mStackText.setTypeface(VWConnect.getVWNormal());

        // The battery icon and text stay hidden until parseBattery has a value to show.
        mStackText.setVisibility(View.INVISIBLE);
        mStackImage.setVisibility(View.INVISIBLE);

        startScan();

        return v;
    }

    /**
     * Either requests Bluetooth enabling, in which case the scan restarts from onActivityResult on
     * RESULT_OK, or arms the timeout, shows the cancelable progress dialog and starts the BLE
     * scan. In the scan branch the timeout is posted before the scan starts, so the success and
     * error paths that call removeCallbacksAndMessages cancel it.
     */
    private void startScan(){

        if(btMngr.isBTEnabled() == Utils.BLUETOOTH_DISABLED) {
            btRequested = true;
            Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTintent, 1);
        }else{
            _timeoutHandler = new Handler();
            _timeoutHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.dfu_conn_error_title));
                    alertDialog.setMessage(getString(R.string.dfu_conn_error_msg));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // The progress dialog is still open when the timeout fires, so both
                            // dialogs are closed before navigating to the radar entry.
                            ringProgressDialog.dismiss();

                            NavigationDrawerFragment.selectItem(NavigationDrawerFragment.RADAR_POSITION);
                        }
                    });
                    alertDialog.show();
                }
            }, _searchTimeOut);
            ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.vw_searching_key), getString(R.string.vw_connecting_msg), true);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A back press cancels the dialog, which stops the timeout, the scan and any
                    // connection. No navigation happens, so the user stays on this screen.
                    _timeoutHandler.removeCallbacksAndMessages(null);
                    btMngr.startBLEScan(false);
                    btMngr.disconnectDevice();
                }
            });
            btMngr.startBLEScan(true);
        }
    }

    /**
     * Handles a disconnect not caused by parseBattery. It closes the progress dialog, cancels the
     * timeout, then shows an error dialog whose accept button returns to the radar entry.
     */
    private void keyDisconnected(){

        ringProgressDialog.dismiss();

        _timeoutHandler.removeCallbacksAndMessages(null);

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.vw_connection_error_msg));
                builder.setPositiveButton(getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                NavigationDrawerFragment.selectItem(NavigationDrawerFragment.RADAR_POSITION);
                            }
                        });
                AlertDialog devNotFoundDialog = builder.create();
                devNotFoundDialog.show();
            }
        });
    }

    /**
     * Runs on the UI thread after the manager reports BLUETOOTH_GOT_BATTERY. A reading of 42 gives
     * the text "42%" with the red icon and red text. A reading of 75 gives "75%" in light blue,
     * keeping the icon already set in the layout.
     */
    private void parseBattery() {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ringProgressDialog.dismiss();

                _timeoutHandler.removeCallbacksAndMessages(null);

                final int percent = btMngr.getBattValue();

                String text = String.valueOf(percent) + "%";

                if(percent < 50){
                    mStackImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_pila_rojo));
                    mStackText.setTextColor(getResources().getColor(R.color.pure_red));
                }else{
                    mStackText.setTextColor(getResources().getColor(R.color.vw_light_blue));
                }

                // Records the reading as a KPI event, tagged with the stored user mail and
                // password and the percentage string.
                ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("FEATURE_BATTERY", ServiceLocator.getInstance().getUserDataManager(getActivity()).getMail(), ServiceLocator.getInstance().getUserDataManager(getActivity()).getUserPassword(), percent+"%");

                mStackText.setText(text);

                mStackText.setVisibility(View.VISIBLE);
                mStackImage.setVisibility(View.VISIBLE);

        // Must be set before disconnectDevice so the disconnect callback that follows is treated
        // as expected.
        fromButton = true;

                btMngr.disconnectDevice();

            }
        });
    }

    //region BT LE Callbacks

    @Override
    public void bluetoothCallback(final int err) {

        // Dispatches manager status codes on the UI thread. Connected requests the battery;
        // disconnected shows the error unless fromButton is set; battery read updates the display;
        // any other code shows a toast with the text from Utils.errorParser.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (err == Utils.BLUETOOTH_CONNECTED) {
        btMngr.readBattery();
                }
                else if(err == Utils.BLUETOOTH_DISCONNECTED){

                    if(!fromButton){
                        keyDisconnected();
                    }else{
                        fromButton = false;
                    }

                }
                else if(err == Utils.BLUETOOTH_GOT_BATTERY){
                    parseBattery();
                }
                else{
                    Toast.makeText(getActivity(), Utils.errorParser(err), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void activateBluetooth() {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The manager can ask for Bluetooth through this callback. It opens the same
                // system prompt with request code 1 but does not set btRequested.
                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTintent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result clears the pending-request flag so a later onResume may ask again. Only
        // request code 1 with RESULT_OK restarts the scan. A refusal or any other code closes a
        // visible progress dialog and returns to the radar entry.
        btRequested = false;
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startScan();
        } else {
            if ((ringProgressDialog != null) && ringProgressDialog.isShowing()){
                ringProgressDialog.dismiss();
            }

            NavigationDrawerFragment.selectItem(NavigationDrawerFragment.RADAR_POSITION);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion
}
