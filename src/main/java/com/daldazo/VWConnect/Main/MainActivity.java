/*
 * Hosts the main screen after login. A navigation drawer chooses which of a fixed set of fragments
 * fills the content frame, and the geoparking fragments call back into the geo methods to move
 * through their own flow. onCreate builds every selectable fragment once into a map keyed by the
 * string constants, and putFragment swaps them into R.id.content_frame while remembering the last
 * key so the radar fragment can be cleaned up when the user leaves it. Drawer selections also
 * restyle the action bar, open confirm dialogs for rebinding or logging out, and read or write the
 * shared preference flags that steer geoparking. The activity chains runtime camera and storage
 * permission requests, and shows update dialogs when version information arrives.
 */
package com.daldazo.VWConnect.Main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.daldazo.VWConnect.Geoparking.GeoparkingCaptureFragment;
import com.daldazo.VWConnect.Geoparking.GeoparkingEditCapturedFragment;
import com.daldazo.VWConnect.Geoparking.GeoparkingImageSavedFragment;
import com.daldazo.VWConnect.Geoparking.GeoparkingMapFragment;
import com.daldazo.VWConnect.Geoparking.Tutorial.GeoparkingMainTutorialFragment;
import com.daldazo.VWConnect.Login.BtGpsAdvertActivity;
import com.daldazo.VWConnect.Login.LoginActivity;
import com.daldazo.VWConnect.Main.Fragments.CellFragment;
import com.daldazo.VWConnect.Main.Fragments.FaqsFragment;
import com.daldazo.VWConnect.Main.Fragments.FindMobileFragment;
import com.daldazo.VWConnect.Main.Fragments.Radar.LastPositionFragment;
import com.daldazo.VWConnect.Main.Fragments.Radar.RadarFragment;
import com.daldazo.VWConnect.Main.Fragments.TermsAndConditionsFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageCameraFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageFindMobileFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageGeoFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageKeysFragment;
import com.daldazo.VWConnect.Main.Fragments.UserAttentionFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.Services.VWVersions;
import com.daldazo.VWConnect.VWConnect;

import java.io.File;
import java.util.HashMap;

// TODO - Make actionbars be set only when needed (not in every selection)
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, VWVersions.Callback {


    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment _navigationDrawerFragment;

    /**
     * Keys for the fragments managed within Main
     */

    public static final String CELL_FRAGMENT_KEY = "cell_fragment";
    public static final String RADAR_FRAGMENT_KEY = "radar_fragment";
    public static final String FIND_MOBILE_FRAGMENT_KEY = "find_mobile_fragment";
    public static final String LAST_LOCATION_FRAGMENT_KEY = "last_location_fragment_key";
    public static final String TUTORIAL_FIND_KEYS = "tutorial_find_keys_fragment";
    public static final String TUTORIAL_FIND_MOBILE = "tutorial_find_mobile_fragment";
    public static final String TUTORIAL_USE_CAMERA = "tutorial_use_camera";
    public static final String TUTORIAL_USE_GEO = "tutorial_use_geo";
    public static final String USER_ATTENTION_KEY = "user_attention_key";
    public static final String TERMS_AND_CONDITIONS_KEY = "terms_and_conditions_key";
    public static final String FAQS_KEY = "faqs_key";
    public static final String UPDATE_FRAGMENT_KEY = "update_fragment";
    public static final String GEOPARKING_TUTORIAL_FRAGMENT_KEY = "geoparking_tutorial_fragment";
    public static final String GEOPARKING_MAP_FRAGMENT_KEY = "geoparking_map_fragment";
    public static final String GEOPARKING_CAPTURE_FRAGMENT_KEY = "geoparking_capture_fragment";
    /**
     * The four geoparking keys name the tutorial, map, capture and saved-image screens, which are
     * reached through the drawer and the geo methods below.
     */
    public static final String GEOPARKING_IMAGE_SAVED_FRAGMENT_KEY = "geoparking_image_saved_fragment";

    /**
     * Map to contain all button fragments available in Main
     */
    HashMap<String, Fragment> _fragmentsMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the action bar is configured and before the drawer
        // fragment is looked up by id further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        assert getSupportActionBar() != null;

        // Setup the action bar with appropriate title and logo
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Hides the default title and shows the centered-logo custom view with dark styling, the
        // same look the radar branch of the drawer applies for the initial radar screen.
        getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Zero elevation removes the action bar shadow above the content.
        getSupportActionBar().setElevation(0);

        // Both managers are stored before anything else can use them, because the rebind and
        // close-session dialog handlers call them later.
        usrMngr = new UserDataManager(this);
        btMngr = VWBluetoothManager.getInstance(this, null);

        // Allows MainActivity to be notified when version info update is done (even if it was done before)
        ServiceLocator.getInstance().getVersions(this).setInfoRequester(this);
        // Check for camera permission. If granted, checks for storage
        checkForCameraPermission();


        // Find the navigation drawer fragment within Main
        _navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Put the navigation drawer within the drawer_layout layout, which also holds the content frame
        _navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

         /*
         * Hashmap to place the different fragments the user can select within Main
         */
        _fragmentsMap = new HashMap<String, Fragment>();
        // Each fragment is created once here and the same instance is reused every time its key is
        // selected, so any state a fragment keeps in its fields survives switching between
        // screens.
        _fragmentsMap.put(CELL_FRAGMENT_KEY, CellFragment.newInstance());
        // RadarFragment is built with the activity itself; putFragment and onStop later cast this
        // entry back to RadarFragment to clear its timeouts.
        _fragmentsMap.put(RADAR_FRAGMENT_KEY, RadarFragment.newInstance(this));
        _fragmentsMap.put(FIND_MOBILE_FRAGMENT_KEY, FindMobileFragment.newInstance());
        _fragmentsMap.put(LAST_LOCATION_FRAGMENT_KEY, LastPositionFragment.newInstance());
        _fragmentsMap.put(TUTORIAL_FIND_KEYS, TutorialPageKeysFragment.newInstance());
        _fragmentsMap.put(TUTORIAL_FIND_MOBILE, TutorialPageFindMobileFragment.newInstance());
        _fragmentsMap.put(TUTORIAL_USE_CAMERA, TutorialPageCameraFragment.newInstance());
        _fragmentsMap.put(TUTORIAL_USE_GEO, TutorialPageGeoFragment.newInstance());
        _fragmentsMap.put(USER_ATTENTION_KEY, UserAttentionFragment.newInstance());
        _fragmentsMap.put(TERMS_AND_CONDITIONS_KEY, TermsAndConditionsFragment.newInstance());
        _fragmentsMap.put(FAQS_KEY, FaqsFragment.newInstance());
        // The geoparking tutorial and map fragments also receive the activity, which lets them
        // call geoStartPressed, geoCapturePressed and the other geo methods.
        _fragmentsMap.put(GEOPARKING_TUTORIAL_FRAGMENT_KEY, GeoparkingMainTutorialFragment.newInstance(this));
        //default
        _fragmentsMap.put(GEOPARKING_MAP_FRAGMENT_KEY, GeoparkingMapFragment.newInstance(this));
        //images descriptions
        _fragmentsMap.put(GEOPARKING_CAPTURE_FRAGMENT_KEY, GeoparkingCaptureFragment.newInstance());
        //confirmation
        _fragmentsMap.put(GEOPARKING_IMAGE_SAVED_FRAGMENT_KEY, GeoparkingImageSavedFragment.newInstance());

        // Set the initial fragment (Radar)
        putFragment(RADAR_FRAGMENT_KEY);
    }

    // Services
    VWBluetoothManager btMngr;
    UserDataManager usrMngr;

    /* Geoparking accesses */

    public void geoStartPressed() {
        // commit writes synchronously, so the geoparking branch of the drawer sees the flag at
        // once and skips the tutorial from now on; rebinding clears it again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("geoStarted", true).commit();
        putFragment(GEOPARKING_MAP_FRAGMENT_KEY);
    }

    /**
     * Moves from the geoparking map to the capture screen.
     */
    public void geoCapturePressed() {

        putFragment(GEOPARKING_CAPTURE_FRAGMENT_KEY);


    }

    /**
     * Also used by the drawer when a saved geo image is stored in preferences, so the confirmation
     * screen reappears on later visits.
     */
    public void geoImageSaved() {
        putFragment(GEOPARKING_IMAGE_SAVED_FRAGMENT_KEY);
    }

    /**
     * Returns from capture to the geoparking map, the default geoparking screen.
     */
    public void geoCaptureClosing() {
        putFragment(GEOPARKING_MAP_FRAGMENT_KEY);
    }

    /**
     * Bypasses the fragment map and putFragment: a fresh edit fragment is built for the given
     * image file each call, and lastFragment keeps its previous value.
     */
    public void geoEditCaptured(File img) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, GeoparkingEditCapturedFragment.newInstance(img)).commit();
        ((VWConnect) getApplication()).showingMobileInstructions(false);
    }

    /**
     * In order to show only one fragment at a time, we need to always place the selected fragment in the R.id.content_frame layout
     */
    public void putFragment(String fragmentId) {
        // replace removes whatever fragment sits in the content frame before adding the new one,
        // which keeps a single screen visible at a time.
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, _fragmentsMap.get(fragmentId)).commit();
        // The application is told that mobile instructions are showing only for the find-mobile
        // key; every other key sets the flag to false.
        if (fragmentId == FIND_MOBILE_FRAGMENT_KEY)
            ((VWConnect) getApplication()).showingMobileInstructions(true);
        else
            ((VWConnect) getApplication()).showingMobileInstructions(false);

        // If we were on the radar fragment, make sure to clear all messages and put the ui in a sensible state
        // so we don't have problems if we later come to this screen during a timeout or RSSI read (e.g. in radar)
        // TODO, check, better to be here or in the fragment's onStop?
        if (lastFragment != null && lastFragment.equals(RADAR_FRAGMENT_KEY)) {
            ((RadarFragment) _fragmentsMap.get(RADAR_FRAGMENT_KEY)).removeTimeouts();
            ((RadarFragment) _fragmentsMap.get(RADAR_FRAGMENT_KEY)).resetState();
        }
        // Updated after the cleanup check above, so that check sees the previous key. Example:
        // radar to FAQs finds lastFragment equal to "radar_fragment", clears the radar timeouts
        // and state, then stores "faqs_key". The first call from onCreate finds null and skips
        // cleanup.
        lastFragment = fragmentId;
    }


    /**
     * Key most recently passed to putFragment, or null before the first call; read by putFragment
     * and onStop to decide whether radar cleanup is needed.
     */
    private String lastFragment = null;

    /**
     * Handling of the clicked item in the navigation drawer.
     * @param position The position of the item clicked in the navigation drawer
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Each branch that changes screen sets the action bar custom view and background color
        // along with calling putFragment; dialog branches leave the current screen in place.
        if (position == NavigationDrawerFragment.CELL_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_cell);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_light_blue)));
            putFragment(CELL_FRAGMENT_KEY);
        } else if (position == 1122) {
            // This branch and the geoparking one highlight the radar entry in the drawer rather
            // than an entry of their own.
            NavigationDrawerFragment.paintItem(NavigationDrawerFragment.RADAR_POSITION);
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            putFragment(FIND_MOBILE_FRAGMENT_KEY);
        } else if (position == 1133)//geoparking
        {
            NavigationDrawerFragment.paintItem(NavigationDrawerFragment.RADAR_POSITION);
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            // The tutorial shows until geoStartPressed stores geoStarted as true. After that, a
            // non-null "geoImage" string opens the saved-image confirmation; otherwise the map
            // opens.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("geoStarted", false))
                putFragment(GEOPARKING_TUTORIAL_FRAGMENT_KEY);
            else {
                String savedImage = PreferenceManager.getDefaultSharedPreferences(this).getString("geoImage", null);
                if (savedImage != null)
                    geoImageSaved();
                else
                    putFragment(GEOPARKING_MAP_FRAGMENT_KEY);
            }
        } else if (position == NavigationDrawerFragment.RADAR_POSITION) {
            // TODO - Manage also other demo instructions, like geolocation and such
            NavigationDrawerFragment.paintItem(NavigationDrawerFragment.RADAR_POSITION);
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            putFragment(RADAR_FRAGMENT_KEY);
        } else if (position == NavigationDrawerFragment.LAST_POSITION_POSITION) {


            // Records a usage event with the stored mail and password from the user data manager
            // before the last-location screen is shown.
            ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("FEATURE_LAST_LOCATION", ServiceLocator.getInstance().getUserDataManager(this).getMail(), ServiceLocator.getInstance().getUserDataManager(this).getUserPassword(), "");
            putFragment(LAST_LOCATION_FRAGMENT_KEY);
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
        } else if (position == NavigationDrawerFragment.TUTORIAL_FIND_KEYS_POSITION) {
            putFragment(TUTORIAL_FIND_KEYS);
            getSupportActionBar().setCustomView(R.layout.actionbar_find_keys);

            // The TextView lives in the custom view set just above; looking it up before
            // setCustomView would find nothing and the typeface call would fail.
            TextView ab = (TextView) findViewById(R.id.actionBarKeys);
            ab.setTypeface(VWConnect.getVWNormal());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_light_blue)));
        } else if (position == NavigationDrawerFragment.TUTORIAL_FIND_MOBILE) {
            getSupportActionBar().setCustomView(R.layout.actionbar_find_mobile);
            // Same pattern as the keys tutorial: the custom view is inflated first, then its title
            // TextView gets the normal typeface.
            TextView ab = (TextView) findViewById(R.id.actionBarMobile);
            ab.setTypeface(VWConnect.getVWNormal());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_light_blue)));
            putFragment(TUTORIAL_FIND_MOBILE);
        } else if (position == NavigationDrawerFragment.TUTORIAL_GEO_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_geo_help);
            TextView ab = (TextView) findViewById(R.id.actionBarGeo);
            ab.setTypeface(VWConnect.getVWNormal());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_light_blue)));
            putFragment(TUTORIAL_USE_GEO);
        } else if (position == NavigationDrawerFragment.TUTORIAL_CAMERA_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_find_camera);
            TextView ab = (TextView) findViewById(R.id.actionBarCamera);
            ab.setTypeface(VWConnect.getVWNormal());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_light_blue)));
            putFragment(TUTORIAL_USE_CAMERA);
        } else if (position == NavigationDrawerFragment.REBIND_POSITION) {
            // The dialog is built inside runOnUiThread so it is created on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.rebind_title));
                    builder.setMessage(getString(R.string.rebind_msg));
                    builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Scanning is stopped and the device disconnected before beacon info,
                            // the linked flag and the key type are cleared.
                            btMngr.startBLEScan(false);
                            btMngr.disconnectDevice();
                            usrMngr.resetBeaconInfo();
                            usrMngr.setLinked(false);
                            usrMngr.setKeyType(null);

                            ((VWConnect) getApplication()).disableRegions();

                            // Clearing geoStarted makes the geoparking tutorial show again next
                            // time. The saved geo entry, last alert time and key update string are
                            // reset as well, each with its own synchronous commit.
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("geoStarted", false).commit();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("savedGeo").commit();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putLong("lastAlert", 0).commit();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("vwKeyUpdateString", "").commit();

                            // The setup activity is started and this one finished, so the main
                            // screen does not stay beneath it.
                            Intent intent = new Intent(MainActivity.this, BtGpsAdvertActivity.class);
                            startActivity(intent);
                            MainActivity.this.finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Called after show; taps outside no longer dismiss the dialog, but the dialog
                    // itself stays cancelable.
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        } else if (position == NavigationDrawerFragment.CLOSE_SESSION_POSITION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.sesion_title));
                    builder.setMessage(getString(R.string.sesion_msg));
                    builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Parar escaneos de BLE antes de cerrar sesión
                            btMngr.startBLEScan(false);
                            btMngr.disconnectDevice();
                            // Logging out clears only the logged flag; unlike rebinding, the
                            // beacon data, link state and preferences stay as they are.
                            usrMngr.setLogged(false);
                            ((VWConnect) getApplication()).disableRegions();
                            // Same start-then-finish order as rebinding, so returning from login
                            // does not come back here.
                            Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        } else if (position == NavigationDrawerFragment.FAQS_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            putFragment(FAQS_KEY);
        } else if (position == NavigationDrawerFragment.ATT_CLIENTE_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            putFragment(USER_ATTENTION_KEY);
        } else if (position == NavigationDrawerFragment.USE_CONDITIONS_POSITION) {
            getSupportActionBar().setCustomView(R.layout.actionbar_navigation_centered_logo);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vw_dark_blue)));
            putFragment(TERMS_AND_CONDITIONS_KEY);
        }
    }


    @Override
    protected void onStart() {
        // Pairs with anyActivityStopped in onStop so the application can track whether any
        // activity is started.
        super.onStart();
        ((VWConnect) getApplication()).anyActivityStarted();
    }

    @Override
    protected void onStop() {
        // On stop the mobile-instructions flag is cleared whatever screen is showing.
        super.onStop();
        ((VWConnect) getApplication()).anyActivityStopped();
        ((VWConnect) getApplication()).showingMobileInstructions(false);
        // Only the radar timeouts are removed here, not its state; the full reset happens in
        // putFragment when the user moves to another screen.
        if (lastFragment != null && lastFragment.equals(RADAR_FRAGMENT_KEY)) {
            ((RadarFragment) _fragmentsMap.get(RADAR_FRAGMENT_KEY)).removeTimeouts();
        }
    }

    /**
     * Back presses are ignored, so this screen is left only through drawer actions such as close
     * session or rebind, or by leaving the app.
     */
    @Override
    public void onBackPressed() {
        // Disabled
    }

    @Override
    protected void onResume() {
        // Registers this activity as current; gotVersionsInfo shows its dialog only while a
        // current activity is set.
        super.onResume();

        ((VWConnect) getApplication()).setCurrentActivity(this);

    }

    @Override
    protected void onPause() {
        // Clearing on pause means a version callback arriving while this activity is in the
        // background is skipped.
        clearReferences();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        clearReferences();
        // Removes the Bluetooth manager callback when the activity is destroyed.
        VWBluetoothManager.getInstance(this,null).removeCallback();
        super.onDestroy();
    }

    private void clearReferences() {
        // Clears the shared reference only when it still points to this activity, so one already
        // taken over by another activity is left alone.
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }

    void checkForCameraPermission() {
        // Below API 23 runtime permissions are not requested; they are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 2 marks the camera request; onRequestPermissionsResult continues to
                // storage only if it is granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA},2);
            }
            else checkStoragePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is camera and code 3 is storage. An empty result array, which happens when the
        // request is cancelled, is treated like a denial.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Denying camera shows a short message and closes the activity, so storage is
                // never asked for in that case.
                Toast.makeText(this,getString(R.string.camera_permission_msg),Toast.LENGTH_SHORT).show();
                finish(); //TODO, check this
            }
            else checkStoragePermissions();
        }
        else  if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Denying storage also closes the activity; a granted result needs no further
                // step.
                Toast.makeText(this,getString(R.string.camera_permission_error_msg),Toast.LENGTH_SHORT).show();
                finish(); //TODO, check this
            }
        }

    }

    void checkStoragePermissions(){
        // Reached either directly when camera is already granted or from the camera permission
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 3 routes the answer to the storage branch of
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
            }
        }
    }




    /* Version update callback. Permits for the possibility that the update handling is done in the background, so
     * when the callback can be done the activity may not be visible (e.g. because app was sleeping)
     */


    @Override
    public void gotVersionsInfo() {
        // A null current activity means no activity is resumed, and then no dialog is shown.
        if (((VWConnect) getApplication()).getCurrentActivity() != null) {

            // Posting to the main looper lets the callback come from a background thread while the
            // dialog is still built on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // The mandatory check comes first, so when both checks would be true the
                    // non-dismissable dialog wins.
                    if(ServiceLocator.getInstance().getVersions(getApplicationContext()).mustUpdate()) {
                        populateDialogMandatoryUpdate(builder);
                        Log.i("TAG","MUST UPDATE");

                    } else if (ServiceLocator.getInstance().getVersions(getApplicationContext()).canUpdate()){
                        populateDialogPossibleUpdate(builder);
                        Log.i("TAG", "NEED UPDATE");
                    }else
                    {
                        Log.i("TAG","ERROR UPDATE");
                        // When neither update applies, the run returns before any dialog is
                        // created.
                        return;
                    }

                    AlertDialog dialog = builder.create();


                    dialog.show();
                    // Outside taps are disabled for both variants; the mandatory one also cannot
                    // be cancelled, because of setCancelable(false).
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        }
    }

    private void populateDialogPossibleUpdate(AlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.app_update_title));
        builder.setMessage(getString(R.string.app_update_msg));
        // The positive button opens the update address in a viewer activity;
        // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
        builder.setPositiveButton(getString(R.string.app_update_ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The address comes from shared preferences under "updateUrl", with a fixed
                // default when none is stored.
                intent.setData(Uri.parse(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("updateUrl","http://google.es")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);


            }
        });
        // The optional update can be declined; this negative button only dismisses the dialog.
        builder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
    }

    private void populateDialogMandatoryUpdate(AlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.app_update_title));
        builder.setMessage(getString(R.string.app_update_msg));
        // Same update address and intent as the optional dialog, but the dialog is also dismissed
        // in the handler after the viewer starts.
        builder.setPositiveButton(getString(R.string.app_update_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("updateUrl","http://google.es")));
                startActivity(intent);
                dialog.dismiss();


            }
        });
        // Without a negative button and with cancel disabled, back and outside taps cannot close
        // the mandatory dialog; only the update button does.
        builder.setCancelable(false);

    }


}
