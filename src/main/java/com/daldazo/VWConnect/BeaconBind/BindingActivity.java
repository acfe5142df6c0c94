/*
 * Drives the screen that links a key-fob beacon to the user's account. Tapping the link button
 * starts a 60-second Bluetooth LE scan, and a connection reported through bluetoothCallback leads
 * to registering the beacon with the proximity manager, whose registerBeaconCallback shows success
 * or failure. The mBinded flag and the shared mHandler tie these steps together. The flag decides
 * whether the button binds or continues to the intro screen and whether later Bluetooth errors are
 * shown, and each result path clears the pending timeout on mHandler. Lifecycle methods stop the
 * scan on stop, reset a stalled search on start, and prompt for Bluetooth, location and GPS when
 * they are missing.
 */
package com.daldazo.VWConnect.BeaconBind;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldazo.VWConnect.Intro.IntroActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothCallbacks;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.Services.ProximityManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.Services.Utils;
import com.daldazo.VWConnect.VWConnect;

import java.util.HashSet;
import java.util.Set;

public class BindingActivity extends AppCompatActivity implements ProximityManager.Callback, VWBluetoothCallbacks {

    /**
     * Request code for the system dialog that enables Bluetooth. onActivityResult starts a bind
     * when that dialog returns RESULT_OK, whether onResume or activateBluetooth opened it. The
     * location permission request also uses the value 1, but its result arrives in
     * onRequestPermissionsResult instead, so the two do not collide.
     */
    private final static int REQUEST_ENABLE_BT = 1;

    /**
     * Set only by a successful registerBeaconCallback. Once it is true, the link button opens
     * IntroActivity and Bluetooth errors no longer switch the screen to the failure state.
     */
    boolean mBinded = false;
    VWBluetoothManager btMngr;
    UserDataManager usrMngr;
    TextView t1;
    LoadingView _loadingAnim;
    Set<BluetoothDevice> mFoundVWDevice;
    /**
     * Main-thread handler whose only posted task is the 60-second search timeout from bind.
     * searchingKO, registerBeaconCallback and onStop clear it with
     * removeCallbacksAndMessages(null), which would also drop anything else posted here.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    Button _vinculateButton;
    TextView viewVideo1, viewVideo2;

    TextView mLabelPrefix = null;
    TextView mLabelSufix = null;
    LinearLayout mErrorLayout = null;
    Button mRetryButton = null;
    Button mSupportButton = null;

    @Override
    public void bluetoothCallback(final int err) {
        // Any code other than BLUETOOTH_CONNECTED counts as a failure. searchingOk touches no
        // views, so it runs on the calling thread, while the toast is moved to the UI thread.
        if (err == Utils.BLUETOOTH_CONNECTED)
        {
            searchingOk();
        }
        else
        {
            // After a successful link, later errors are ignored so the success screen stays in
            // place.
            if (!mBinded)
            {
                searchingKO();

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BindingActivity.this, Utils.errorParser(err), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mBinded = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_help_centered_logo);

        btMngr = VWBluetoothManager.getInstance(this, this);

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

        //COMPROBACION LOCALIZACION
        checkLocBT();

        usrMngr = new UserDataManager(this);

        ImageButton helpButton = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindingActivity.this, SupportAttentionActivity.class);
                startActivity(intent);
            }
        });
        
        RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.loading_animation_layout);
        _loadingAnim = new LoadingView(rellayout.getContext());
        _loadingAnim.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rellayout.addView(_loadingAnim, params);

        _vinculateButton = (Button)findViewById(R.id.vinculateButton);
        _vinculateButton.setTypeface(VWConnect.getVWNormal());

        _vinculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!mBinded) {
                    bind();
                }
                else
                {
                    Intent intent = new Intent(BindingActivity.this, IntroActivity.class);
                    startActivity(intent);
                }
            }
        });

        mLabelPrefix = (TextView)findViewById(R.id.labelPrefix);
        mLabelSufix = (TextView)findViewById(R.id.labelSufix);
        mLabelPrefix.setTypeface(VWConnect.getVWBold());
        mLabelSufix.setTypeface(VWConnect.getVWNormal());

        mErrorLayout = (LinearLayout)findViewById(R.id.errorLayout);
        mRetryButton = (Button)findViewById(R.id.retry_button);
        mRetryButton.setTypeface(VWConnect.getVWNormal());
        // Returns the screen to its idle state: result labels and error panel hidden, link button
        // shown and enabled. onStart reuses this through performClick. It reads viewVideo1, which
        // is assigned further down in onCreate; this works because a click can only happen after
        // onCreate has finished.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _loadingAnim.setVisibility(View.INVISIBLE);
                mLabelPrefix.setVisibility(View.INVISIBLE);
                mLabelSufix.setVisibility(View.INVISIBLE);
                mErrorLayout.setVisibility(View.INVISIBLE);
                _vinculateButton.setVisibility(View.VISIBLE);
                _vinculateButton.setEnabled(true);
                viewVideo1.setVisibility(View.VISIBLE);
            }
        });

        mSupportButton = (Button)findViewById(R.id.supportButton);
        mSupportButton.setTypeface(VWConnect.getVWNormal());
        mSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting to the main looper makes the support screen open after the current click
                // event finishes, rather than from inside it.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BindingActivity.this, SupportAttentionActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });

        viewVideo1 = (TextView)findViewById(R.id.labelVideoAgain);
        viewVideo1.setTypeface(VWConnect.getVWNormal());
        viewVideo1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        viewVideo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindingActivity.this, VideoActivity.class);
                intent.putExtra("from", "videoagain");
                startActivity(intent);
            }
        });

        viewVideo2 = (TextView)findViewById(R.id.labelVideoAgain2);
        viewVideo2.setTypeface(VWConnect.getVWNormal());
        viewVideo2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        viewVideo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindingActivity.this, VideoActivity.class);
                intent.putExtra("from", "videoagain");
                startActivity(intent);
            }
        });

        mFoundVWDevice = new HashSet<BluetoothDevice>();

        TextView text1 = (TextView)findViewById(R.id.instruction1);
        TextView text2 = (TextView)findViewById(R.id.instruction2);

        text1.setTypeface(VWConnect.getVWNormal());
        text2.setTypeface(VWConnect.getVWNormal());

        // A key type of "reset" selects the reset instructions. A null or any other value falls
        // through to the normal instructions, where part of the first line is coloured.
        if (ServiceLocator.getInstance().getUserDataManager(this).getKeyType() != null
                && ServiceLocator.getInstance().getUserDataManager(this).getKeyType().equals("reset"))
        {
            text1.setText(getString(R.string.reset_instruction_1_binding));
            text2.setText(getString(R.string.reset_instruction_2_binding));
        }
        else
        {
            text1.setText(text1.getText(), TextView.BufferType.SPANNABLE);
            Spannable ss = new SpannableString(getString(R.string.instruction_1_binding));

            String ms = ss.toString();
            String blueSequence = getString(R.string.reset_instruction_3_binding);
            // The reset_instruction_3 text must occur inside instruction_1; otherwise indexOf
            // returns -1 and setSpan rejects the negative start. For example, a 5-character
            // sequence found at index 10 colours characters 10 to 14, because the end bound 15 is
            // exclusive.
            int start = ms.indexOf(blueSequence);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vw_light_blue)), start, start + blueSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



            text1.setText(ss);
            text2.setText(getString(R.string.instruction_2_binding));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocBT()
    {
        // Runtime permissions exist only from API 23; on older versions nothing is shown here.
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.gps_title));
                builder.setMessage(getString(R.string.gps_message));
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request is issued only when the explanation dialog is dismissed,
                // so the user sees the explanation before the system prompt. Request code 1 is
                // matched in onRequestPermissionsResult.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated as a denial and shows the denied dialog. A grant needs no action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.perm_denied_title));
                    builder.setMessage(getString(R.string.perm_denied_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
        }

    }

    /**
     * Runs one linking attempt: logs the start, clears stored beacon info, locks the controls,
     * shows the searching animation and scans for up to 60 seconds. If no success or failure
     * cancels the timeout first, the timeout stops the scan, restores the controls and shows the
     * failure state.
     */
    public void bind()
    {
        ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("LINKING_STARTED", usrMngr.getMail(), usrMngr.getUserPassword(), "");

        usrMngr.resetBeaconInfo();

        _vinculateButton.setEnabled(false);

        // viewVideo1 is disabled and greyed, while viewVideo2 is only greyed. Both the timeout and
        // registerBeaconCallback re-enable viewVideo1.
        viewVideo1.setEnabled(false);
        viewVideo1.setTextColor(Color.GRAY);
        viewVideo2.setTextColor(Color.GRAY);

        startSearching();

        btMngr.startBLEScan(true);

        // 60000 ms is 60 seconds. Posting on mHandler lets every result path cancel it with one
        // removeCallbacksAndMessages call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btMngr.startBLEScan(false);
                _vinculateButton.setEnabled(true);

                viewVideo1.setEnabled(true);
                viewVideo1.setTextColor(Color.BLACK);
                viewVideo2.setTextColor(Color.BLACK);

                searchingKO();

                _vinculateButton.setText(getString(R.string.bind_button_activity_binding));
            }
        }, 60000);
    }

    private void startSearching()
    {
        // Hides results from any earlier attempt and keeps the link button visible; bind has
        // already disabled it.
        _loadingAnim.setVisibility(View.VISIBLE);
        _loadingAnim.startAnimation();

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setStartOffset(0);
        fadeOut.setDuration(0);
        fadeOut.setFillEnabled(true);
        fadeOut.setFillAfter(true);

        mLabelPrefix.setVisibility(View.INVISIBLE);
        mLabelSufix.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.INVISIBLE);
        _vinculateButton.setVisibility(View.VISIBLE);

        viewVideo1.setVisibility(View.VISIBLE);
        viewVideo1.setTextColor(Color.BLACK);
    }


    private void searchingOk()
    {
        // This activity becomes the proximity manager's callback target before the beacon is
        // registered with the stored key type and beacon MAC, so the outcome can come back through
        // registerBeaconCallback.
        ServiceLocator.getInstance().getProximityManager(this).setCallbacks(this);
        ServiceLocator.getInstance().getProximityManager(this).registerBeacon(
                ServiceLocator.getInstance().getUserDataManager(this).getKeyType(),
                ServiceLocator.getInstance().getUserDataManager(this).getVWBeaconMac());
    }


    private void searchingKO()
    {
        ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("LINKING_ERROR", usrMngr.getMail(), usrMngr.getUserPassword(), "");

        // La busqueda ha terminado: su timeout ya no debe saltar sobre una busqueda nueva
        mHandler.removeCallbacksAndMessages(null);

        // The view updates are wrapped in runOnUiThread so they run on the main thread whichever
        // thread called searchingKO.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadingAnim.drawBadResult();

                mLabelSufix.setText(getResources().getString(R.string.linkErrorLabelSufix));
                mLabelPrefix.setText(getResources().getString(R.string.linkErrorLabelPrefix));

                mLabelPrefix.setTextColor(getResources().getColor(R.color.pure_red));
                mLabelSufix.setTextColor(getResources().getColor(R.color.pure_red));

                mLabelPrefix.setVisibility(View.VISIBLE);
                mLabelSufix.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.VISIBLE);
                // With the link button hidden and the error panel shown, retry and support are the
                // only ways forward.
                _vinculateButton.setVisibility(View.INVISIBLE);

                viewVideo1.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void activateBluetooth()
    {
        // Resets the screen to the same idle state as the retry button, then asks the system to
        // enable Bluetooth. Accepting leads back into bind through onActivityResult.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadingAnim.setVisibility(View.INVISIBLE);
                mLabelPrefix.setVisibility(View.INVISIBLE);
                mLabelSufix.setVisibility(View.INVISIBLE);
                mErrorLayout.setVisibility(View.INVISIBLE);
                _vinculateButton.setVisibility(View.VISIBLE);
                _vinculateButton.setEnabled(true);

                viewVideo1.setVisibility(View.VISIBLE);

                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    bind();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty: of these callbacks, this screen acts only on registerBeaconCallback.
     */
    @Override
    public void loginCallback(String error) {
    }

    @Override
    public void registerCallback(String error) {

    }

    @Override
    public void recoverPasswordCallback(String error, String response) {

    }

    @Override
    public void initSessionCallback(String error) {

    }

    @Override
    public void registerBeaconCallback(String error) {

        // A null error means the beacon was registered.
        if (error == null)
        {
            ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("LINKING_OK", usrMngr.getMail(), usrMngr.getUserPassword(), "");

            usrMngr.setLinked(true);

            // Setting mBinded turns the link button into a continue button to IntroActivity and
            // makes bluetoothCallback ignore later errors.
            mBinded = true;

            _loadingAnim.drawOk();

            mLabelSufix.setText(getResources().getString(R.string.linkSuccessLabelSufix));
            mLabelPrefix.setText(getResources().getString(R.string.linkSuccessLabelPrefix));

            mLabelPrefix.setTextColor(getResources().getColor(R.color.vw_light_blue));
            mLabelSufix.setTextColor(getResources().getColor(R.color.vw_light_blue));

            mLabelPrefix.setVisibility(View.VISIBLE);
            mLabelSufix.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.INVISIBLE);
            _vinculateButton.setVisibility(View.VISIBLE);

            viewVideo1.setVisibility(View.INVISIBLE);

            viewVideo2.setVisibility(View.INVISIBLE);

            _vinculateButton.setText(getString(R.string.continue_button_activity_welcome));
            _vinculateButton.setEnabled(true);

            viewVideo1.setEnabled(true);
            viewVideo1.setTextColor(Color.BLACK);

            // Cancelling the timeout here stops it from later replacing the success screen with
            // the failure state.
            mHandler.removeCallbacksAndMessages(null);

            ((VWConnect) getApplication()).changedFollowedUUIDs();

            Log.i("REGISTERED", "ALL OK");
        }
        else
        {
            // On failure the account is marked unlinked and the failure state is shown; mBinded
            // keeps its previous value.
            usrMngr.setLinked(false);

            searchingKO();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ((VWConnect)getApplication()).anyActivityStarted();
        ((VWConnect)getApplication()).disableRegions();

        // onStop paro la busqueda en curso: al volver se deja el boton listo para vincular de nuevo
        if (!mBinded && !_vinculateButton.isEnabled() && _vinculateButton.getVisibility() == View.VISIBLE)
        {
            // An unlinked screen whose button is visible but disabled is in the state bind leaves
            // it in. Because onStop already stopped the scan and cancelled the timeout, nothing
            // else would re-enable the button.
            mRetryButton.performClick();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((VWConnect)getApplication()).anyActivityStopped();

        // Stopping the scan and clearing mHandler here means the 60-second timeout never fires
        // while the activity is stopped.
        if (btMngr != null)
        {
            btMngr.startBLEScan(false);
        }

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((VWConnect)getApplication()).setCurrentActivity(this);

        // Checked on every resume. If the user accepts, onActivityResult starts a bind straight
        // away without a button tap.
        if (btMngr.isBTEnabled() == Utils.BLUETOOTH_DISABLED)
        {
            Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
        }

        if (!btMngr.isGPSEnabled())
        {
            btMngr.showGPSDialog(this);
        }
    }

    @Override
    protected void onPause() {

        // clearReferences runs in both onPause and onDestroy; calling it twice does no harm.
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        clearReferences();

        super.onDestroy();
    }

    private void clearReferences(){
        // The application's current-activity reference is cleared only while it still points at
        // this instance, so an activity that registered itself in the meantime keeps its entry.
        Activity currActivity = ((VWConnect)getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect)getApplication()).setCurrentActivity(null);
    }

    @Override
    public void kpiCallback(String error, String response) {

    }
}
