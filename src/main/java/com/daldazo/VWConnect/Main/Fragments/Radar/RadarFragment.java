/*
 * Runs a screen that searches for a Bluetooth LE keychain beacon, connects to it and switches a
 * buzzer on it on and off, with ring and halo animations around the keychain picture. A single
 * button moves through three states held in mSearchingState: searchForBeacon starts a scan with a
 * 30 s timeout, VWBluetoothManager reports back through bluetoothCallback, and later clicks start
 * or stop the buzzer. The timeout Handler, the button redraw Handler and the halo and wave flags
 * are shared by all state methods, and resetState returns every one of them to idle.
 * prepareAnimations runs once after the first layout and must have run before showHalo or showWave
 * is called. The other image buttons hand navigation to MainActivity.
 */
package com.daldazo.VWConnect.Main.Fragments.Radar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldazo.VWConnect.Main.Fragments.Camera.CameraActivity;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.Main.NavigationDrawerFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothCallbacks;
import com.daldazo.VWConnect.Services.Bluetooth.VWBluetoothManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.Utils;
import com.daldazo.VWConnect.VWConnect;

/**
 * Implements VWBluetoothCallbacks, so the manager obtained in onCreateView and searchForBeacon
 * delivers connection events and Bluetooth requests here; the AnimationListener methods are empty.
 */
public class RadarFragment extends Fragment implements Animation.AnimationListener, VWBluetoothCallbacks {

   // Botón de inicio del proceso.
   Button _searchButton;


// Estados de la pantalla
   private final static int IDLE_STATE = 0;
  /**
   * Connected to the beacon: the next click starts the buzzer.
   */
  private final static int READY_STATE = 1;

  /**
   * Buzzer sounding: the next click stops it.
   */
  private final static int STOP_STATE = 2;

  // Estado actual
  int mSearchingState = IDLE_STATE;

  /**
   * When true, a connected event starts the buzzer directly instead of only showing the connected
   * state; startBeaconSound clears it.
   */
  boolean isReconnecting = false;

  // Activity qe está ejecutando la interfaz.
  Activity mActivity = null;

  // Descripción de la pantalla.
  TextView mRadarDescription = null;

  /**
   * Created in onCreateView and holds the pending timeOut runnable;
   * removeCallbacksAndMessages(null) on it cancels every pending post at once.
   */
  Handler _timeoutHandler = null;
  int _searchTimeOut = 1000 * 30;
    int _searchTimeOut60 = 1000 * 60;

  TextView mTitleText = null;

  /**
   * Static so that the static dscDev can reach it; it is reassigned in onCreateView and at the
   * start of each search.
   */
  static VWBluetoothManager btMngr;

  ProgressDialog ringProgressDialog = null;

  /**
   * Fixed gradient behind the keychain, shown only in the READY and STOP states.
   */
  ImageView mDegradadoFijo = null;

  /**
   * Time in milliseconds that the sliding button background measures its phase from; one sweep
   * takes animDuration (2000 ms) and the button is redrawn every updateEach (20 ms).
   */
  long animStartTime = 0;
  long animDuration = 2000;
  int updateEach = 20;
  Handler mButtonAnimationHandler = null;

  /**
   * Set at the end of onResume and cleared in onStop; bluetoothCallback drops every event while it
   * is false.
   */
  boolean isActivityVisible = false;
  /**
   * These two flags record whether the show animation is current, so showHalo and showWave start
   * an animation only when the requested state changes.
   */
  boolean haloIsBeingShown = false;
  boolean waveIsBeingShown = false;

  /**
   * Returns null for a null activity. mActivity is assigned only here, and the camera,
   * find-mobile, GPS and timeout paths read it.
   */
  public static RadarFragment newInstance(MainActivity activity) {
    RadarFragment fragment = null;
    if (activity == null) {
      return null;
    } else {
      fragment = new RadarFragment();
      fragment.mActivity = activity;
    }

    return fragment;
  }

  /**
   * Desconecta el bluetooth del vehiculo.
   */
  public static void dscDev(){

    // Needs btMngr to have been assigned by onCreateView or searchForBeacon first.
    btMngr.disconnectDevice();

  }

  /**
   * Elimina los timeouts por si hay que realizar una acción previa a que desaparezcan los otros eventos.
   */
  public void removeTimeouts(){
    // The null token matches every callback and message, so any pending timeOut is dropped.
    _timeoutHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_radar, container, false);

    _timeoutHandler = new Handler();

    // Passes this fragment as the callback receiver for connection events.
    btMngr = VWBluetoothManager.getInstance(getActivity(), this);

    _searchButton = (Button) v.findViewById(R.id.search_button);

    _searchButton.setTypeface(VWConnect.getVWNormal());

    _searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button is disabled while a search runs, so clicks only arrive in IDLE (start
        // search), READY (buzzer on) or STOP (buzzer off).
        if (mSearchingState == IDLE_STATE) {
            searchForBeacon();
        } else if (mSearchingState == READY_STATE) {
            startBeaconSound();
        } else if(mSearchingState == STOP_STATE){
            stopBeaconSound();
        }
      }
    });

    mTitleText = (TextView) v.findViewById(R.id.title_radar);
    mTitleText.setTypeface(VWConnect.getVWBold());

    mRadarDescription = (TextView) v.findViewById(R.id.radar_description_text);
    mRadarDescription.setTypeface(VWConnect.getVWNormal());

      final FrameLayout fragmentLayout = (FrameLayout) v.findViewById(R.id.fragment_layout);
      fragmentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

              // The listener removes itself so that prepareAnimations runs once, after the first
              // layout, when the measured sizes it reads are no longer zero.
              fragmentLayout.removeOnLayoutChangeListener(this);

                prepareAnimations(v);
          }
      });


      ImageButton cameraButton = (ImageButton) v.findViewById(R.id.cameraButton);
      cameraButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Opens the camera only when the device reports a camera; resetState then stops the
              // scan and the buzzer and disconnects.
              if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                  // this device has a camera
                  Intent i = new Intent(mActivity, CameraActivity.class);
                  startActivity(i);

                  resetState();
              }
          }
      });

      ImageButton lastLocationButton = (ImageButton) v.findViewById(R.id.lastLocationButton);
      lastLocationButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // On a first visit ("geoStarted" still false by default) the tutorial is shown;
              // afterwards a saved "geoImage" goes to geoImageSaved, otherwise the map fragment
              // opens.
              if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("geoStarted", false))
                  ((MainActivity)(getActivity())).putFragment("geoparking_tutorial_fragment");
              else {
                  if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("geoImage", null) != null)
                      ((MainActivity) (getActivity())).geoImageSaved();
                  else
                      ((MainActivity)(getActivity())).putFragment("geoparking_map_fragment");
              }
          }
      });

      ImageButton findMobileButton = (ImageButton) v.findViewById(R.id.findMobileButton);
      findMobileButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((MainActivity) (mActivity)).putFragment("find_mobile_fragment");
          }
      });

      ImageView lastLocBtn = (ImageView) v.findViewById(R.id.lastLocGeo);
      lastLocBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

              // Registers a usage event with the stored mail and password, then opens the
              // last-location fragment and highlights its drawer entry.
              ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("FEATURE_LAST_LOCATION",
                      ServiceLocator.getInstance().getUserDataManager(getActivity()).getMail(),
                      ServiceLocator.getInstance().getUserDataManager(getActivity()).getUserPassword(), "");
              ((MainActivity) (getActivity())).putFragment("last_location_fragment_key");
              NavigationDrawerFragment.paintItem(NavigationDrawerFragment.LAST_POSITION_POSITION);
          }
      });

      mDegradadoFijo = (ImageView) v.findViewById(R.id.degradado_fijo);

      mSearchingState = IDLE_STATE;

      return v;
  }

  /**
   * Método para buscar el llavero Esmeralda del vehículo.
   * Comprueba las condiciones antes de arrancar completamente.
   */
  private void searchForBeacon() {

      // Registers a usage event for the key search before the search starts.
      ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("FEATURE_SEARCH_KEY",
              ServiceLocator.getInstance().getUserDataManager(getActivity()).getMail(),
              ServiceLocator.getInstance().getUserDataManager(getActivity()).getUserPassword(),
              "");

    // IDLE together with a disabled button marks a search in progress; onResume tests exactly this
    // pair.
    mSearchingState = IDLE_STATE;
    btMngr = VWBluetoothManager.getInstance(getActivity(), this);

    mTitleText.setText(getResources().getText(R.string.init_find_keychain));
    mRadarDescription.setText(getResources().getText(R.string.find_keychain_description_idle));
    showHalo(false);
    showWave(true);
    _searchButton.setText(R.string.button_searching_fragment_radar);
    _searchButton.setEnabled(false);

    //comprobar el timeout
    _timeoutHandler.postDelayed(new Runnable() {
      public void run() {
        timeOut();
      }
    }, _searchTimeOut);

    mDegradadoFijo.setVisibility(View.INVISIBLE);

    startButtonBackgroundAnimation();

    // Bluetooth is checked before GPS, and the scan starts only when both are on. A Bluetooth
    // request ends in onActivityResult, which resets to idle, so the user must press search again.
    if (btMngr.isBTEnabled() == Utils.BLUETOOTH_DISABLED) {
      Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBTintent, 1);
    } else if (!btMngr.isGPSEnabled()) {
      btMngr.showGPSDialog(getActivity());
    } else {

        // Drops any earlier connection before a new scan starts.
        dscDev();

        btMngr.startBLEScan(true);

    }
  }

  /**
   * Método para arrancar el sonido en el llavero.
   */
  private void startBeaconSound(){

    Log.i("SOUND LOG", "SOUND STARTED!");

      isReconnecting = false;

    // STOP makes the next click call stopBeaconSound.
    mSearchingState = STOP_STATE;
    mTitleText.setText(getResources().getText(R.string.init_found_keychain));
    mRadarDescription.setText(getResources().getText(R.string.find_keychain_description_searching));
    showHalo(true);
    showWave(true);

    _searchButton.setText(R.string.button_deactivate_audio_fragment_radar);

    mDegradadoFijo.setVisibility(View.VISIBLE);

    stopButtonBackgroundAnimation();

    btMngr.startBuzzerSound();
  }

  /**
   * Método para parar el sonido en el llavero.
   */
  private void stopBeaconSound(){

    Log.i("SOUND LOG", "SOUND STOPED!");
    // Back to READY: the buzzer is stopped and startBLEScan(false) is called, as on every path
    // that leaves a search.
    mSearchingState = READY_STATE;
    btMngr.stopBuzzerSound();
    btMngr.startBLEScan(false);

    mTitleText.setText(getResources().getText(R.string.init_found_keychain));
    mRadarDescription.setText(getResources().getText(R.string.find_keychain_description_searching));

    // Cancels any pending timeout so a connected screen is not reset by it.
    _timeoutHandler.removeCallbacksAndMessages(null);

    _searchButton.setText(R.string.button_activate_audio_fragment_radar);
    mRadarDescription.setVisibility(View.VISIBLE);
    _searchButton.setEnabled(true);

    showWave(true);
    showHalo(true);

    mDegradadoFijo.setVisibility(View.VISIBLE);

    stopButtonBackgroundAnimation();

  }

  /**
   * Método para informar de añ estado de conectado.
   */
  private void setConnectedState(){
    // Reached from bluetoothCallback when a connection succeeds while isReconnecting is false.
    mSearchingState = READY_STATE;

    btMngr.startBLEScan(false);
    mTitleText.setText(getResources().getText(R.string.init_found_keychain));
    mRadarDescription.setText(getResources().getText(R.string.find_keychain_description_searching));

    _timeoutHandler.removeCallbacksAndMessages(null);

    mRadarDescription.setVisibility(View.VISIBLE);
    _searchButton.setText(R.string.button_activate_audio_fragment_radar);
    _searchButton.setEnabled(true);

    showHalo(true);
    showWave(true);

    mDegradadoFijo.setVisibility(View.VISIBLE);

    stopButtonBackgroundAnimation();

  }

  /**
   * Called from the camera, GPS, timeout, activity-result and disconnect paths; it cancels
   * timeouts, stops scan and buzzer, disconnects and hides the animations.
   */
  public void resetState(){
    mSearchingState = IDLE_STATE;
    mTitleText.setText(getResources().getText(R.string.init_find_keychain));
    mRadarDescription.setText(getResources().getText(R.string.find_keychain_description_idle));
    _searchButton.setText(R.string.button_search_fragment_radar);
    showHalo(false);
    showWave(false);
    mRadarDescription.setVisibility(View.VISIBLE);

    removeTimeouts();
    btMngr.startBLEScan(false);
    btMngr.stopBuzzerSound();

    dscDev();

    _searchButton.setEnabled(true);

    mDegradadoFijo.setVisibility(View.INVISIBLE);

    stopButtonBackgroundAnimation();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Stops the 20 ms redraw loop and blocks Bluetooth callbacks while the screen is hidden.
    stopButtonBackgroundAnimation();

    isActivityVisible = false;
  }


    @Override
  public void onPause() {
    super.onPause();
  }


  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public synchronized void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

  @Override
  public void onResume() {
    super.onResume();



    // The Bluetooth and GPS checks run independently here, so both prompts can appear on one
    // resume.
    if (btMngr.isBTEnabled() == Utils.BLUETOOTH_DISABLED) {
      Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBTintent, 1);
    }
    if (!btMngr.isGPSEnabled()) {
      btMngr.showGPSDialog(getActivity());
    }

    // MainActivity.onStop quita el timeout de la busqueda en curso: al volver, vuelve a contar
    if (mSearchingState == IDLE_STATE && !_searchButton.isEnabled()) {
      // Restarts a full 30 s count, not the time that was left when the screen was stopped.
      _timeoutHandler.postDelayed(new Runnable() {
        public void run() {
          timeOut();
        }
      }, _searchTimeOut);
    }

    isActivityVisible = true;
  }

  /**
   * Shows the screen that asks for GPS, then returns this screen to idle.
   */
  public void activateGPS(){
    Intent intent = new Intent(mActivity, NeedGPSActivity.class);
    startActivity(intent);
    resetState();
  }

  /**
   * Stops scanning and cancels timeouts before resetState, then opens the timeout screen.
   */
  public void timeOut(){
    btMngr.startBLEScan(false);

    _timeoutHandler.removeCallbacksAndMessages(null);
    resetState();
    Intent intent = new Intent(mActivity, BeaconTimeOutActivity.class);
    startActivity(intent);
  }

  /**
   * Events may arrive off the UI thread, so they are handled inside runOnUiThread.
   */
  @Override
  public void bluetoothCallback(final int err) {

    if (isActivityVisible) {
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (err == Utils.BLUETOOTH_CONNECTED) {
            // If isReconnecting is true, the buzzer starts at once; otherwise the screen only
            // shows the connected state.
            if(isReconnecting)
                startBeaconSound();
              else
                setConnectedState();
          } else if (err == Utils.BLUETOOTH_DISCONNECTED) {
            _timeoutHandler.removeCallbacksAndMessages(null);
            Log.i("DISCONNECTED", "DISCONNECTED");

            boolean searchAgain = false;

            // Si estaba sonando, se vuelve a buscar el llavero
            if(mSearchingState == STOP_STATE)
                searchAgain = true;
            else {

                 final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.vw_could_not_connect_title));
                alertDialog.setMessage(getString(R.string.vw_could_not_connect_msg));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                          }
                        });
                alertDialog.show();
            }

            // resetState runs first: its showWave(false) clears waveIsBeingShown, so the
            // showWave(true) inside searchForBeacon starts the rings again.
            resetState();

            if(searchAgain)
                searchForBeacon();

          } else if(err == Utils.BLUETOOTH_ERROR_BUZZER){
              // A buzzer error restarts the search; searchForBeacon disconnects the device itself.
              searchForBeacon();
          } else {
            // Other codes are shown as a short toast with the text from Utils.errorParser.
            Toast.makeText(getActivity(),Utils.errorParser(err),Toast.LENGTH_SHORT).show();
        }
        }
      });
    }
  }

  @Override
  public void activateBluetooth() {
    // The manager may call this off the UI thread; request code 1 matches the other
    // enable-Bluetooth requests.
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTintent, 1);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both branches reset to idle, so after Bluetooth is enabled the user starts the search again.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      resetState();
    } else {
      resetState();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

    /**
     * Views and animation sets below are filled in by prepareAnimations.
     */
    ImageView _keyringImage;
    ImageView _keyringWaveImage;
    ImageView _keychainDegradateImage;
    ImageView _keyringSecondWaveImage;
    RelativeLayout _keychainLayout;

    int _keyringInitImagePosY;
    int _keyringFinalImagePosY;

    AnimationSet _firstWaveAnimation;
    AnimationSet _secondWaveAnimation;
    AnimationSet _keychainDegradateAnimation;
    AnimationSet _keychainInverseDegradateAnimation;

    private void prepareAnimations(View v){

        _keyringImage = (ImageView) v.findViewById(R.id.keychain_image);
        _keyringWaveImage = (ImageView) v.findViewById(R.id.keychain_animation);
        _keyringSecondWaveImage = (ImageView) v.findViewById(R.id.keychain_animation2);
        _keychainDegradateImage = (ImageView) v.findViewById(R.id.keychain_degradate);


        // Requires the keychain image's drawable to be a BitmapDrawable, or the cast throws.
        Bitmap imageBitmap = ((BitmapDrawable)_keyringImage.getDrawable()).getBitmap();

        // Recoger altura del dibujo
        _keyringInitImagePosY = -imageBitmap.getHeight() / 2 - imageBitmap.getHeight();
        _keyringFinalImagePosY = -imageBitmap.getHeight() / 2 + imageBitmap.getHeight() / 2;

        _keychainLayout = (RelativeLayout) v.findViewById(R.id.keychainLayout);

        // The ring diameter is the smaller of the measured width and height plus a 40 dp margin:
        // for a 200 x 160 px image at density 2, imageSize = 160 + 80 = 240.
        int height = _keyringImage.getMeasuredHeight();
        int imageSize = _keyringImage.getMeasuredWidth();

        if (imageSize > height) {
            imageSize = height;
        }

        int dips = 40;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips,
                getResources().getDisplayMetrics());

        imageSize += margin;

        int longitud = _keychainLayout.getMeasuredWidth();
        _keyringWaveImage.setImageBitmap(getCircleBitmap(imageSize));
        _keyringWaveImage.setVisibility(View.INVISIBLE);
        _keyringWaveImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

        _keyringSecondWaveImage.setImageBitmap(getCircleBitmap(imageSize));
        _keyringSecondWaveImage.setVisibility(View.INVISIBLE);
        _keyringSecondWaveImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

        _firstWaveAnimation = new AnimationSet(false);

        // A zero-length, endlessly repeated translate pins the ring in place: with longitud 720,
        // imageSize 240, height 160 and margin 80, x = 240 and y = 160 - 240 + 40 = -40.
        TranslateAnimation anim1 = new TranslateAnimation((longitud- imageSize)/ 2,(longitud- imageSize)/ 2, height - imageSize + margin / 2, height - imageSize + margin / 2);
        anim1.setDuration(0);
        anim1.setRepeatCount(TranslateAnimation.INFINITE);
        anim1.setRepeatMode(TranslateAnimation.RESTART);
        _firstWaveAnimation.addAnimation(anim1);


        // The pivot is the center of the pinned ring: x = 720 / 2 = 360 = 240 + 120, and y = 160 -
        // 120 + 40 = 80 = -40 + 120.
        ScaleAnimation anim2 = new ScaleAnimation(0, 1, 0, 1, longitud / 2, (height - imageSize / 2 + margin / 2));
        anim2.setDuration(2200);
        anim2.setRepeatCount(TranslateAnimation.INFINITE);
        anim2.setRepeatMode(ScaleAnimation.RESTART);
        _firstWaveAnimation.addAnimation(anim2);


        // Fades out from 600 ms to 2200 ms, so the ring is gone just as the 2200 ms growth ends.
        AlphaAnimation anim3 = new AlphaAnimation(1.0f, 0.0f);
        anim3.setStartOffset(600);
        anim3.setDuration(1600);
        anim3.setRepeatCount(TranslateAnimation.INFINITE);
        anim3.setRepeatMode(AlphaAnimation.RESTART);
        _firstWaveAnimation.addAnimation(anim3);


        // The second ring grows from 400 ms to 2200 ms and fades from 800 ms to 2200 ms, so in its
        // first pass it trails the first ring and finishes with it.
        _secondWaveAnimation = new AnimationSet(false);

        TranslateAnimation anim4 = new TranslateAnimation((longitud- imageSize)/ 2,(longitud- imageSize)/ 2, height - imageSize + margin / 2, height - imageSize + margin / 2);
        anim4.setDuration(0);
        anim4.setRepeatCount(TranslateAnimation.INFINITE);
        anim4.setRepeatMode(TranslateAnimation.RESTART);
        _secondWaveAnimation.addAnimation(anim4);


        _secondWaveAnimation.addAnimation(new ScaleAnimation(0, 1, 0, 1, longitud / 2, (height - imageSize / 2 + margin / 2)));
        // Index 1 is the scale added just above; the translate is index 0.
        _secondWaveAnimation.getAnimations().get(1).setDuration(1800);
        _secondWaveAnimation.getAnimations().get(1).setStartOffset(400);
        _secondWaveAnimation.getAnimations().get(1).setRepeatCount(TranslateAnimation.INFINITE);
        _secondWaveAnimation.getAnimations().get(1).setRepeatMode(ScaleAnimation.RESTART);


        AlphaAnimation anim5 = new AlphaAnimation(1.0f, 0.0f);
        anim5.setStartOffset(800);
        anim5.setDuration(1400);
        anim5.setRepeatCount(TranslateAnimation.INFINITE);
        anim5.setRepeatMode(AlphaAnimation.RESTART);
        _secondWaveAnimation.addAnimation(anim5);

        _keychainDegradateAnimation = new AnimationSet(false);
        _keychainInverseDegradateAnimation = new AnimationSet(false);

        // The halo grows from nothing around its own center in 200 ms, and fillAfter keeps the
        // full size once it ends.
        ScaleAnimation anim6 = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF,.5f,ScaleAnimation.RELATIVE_TO_SELF,.5f);
        anim6.setDuration(200);
        anim6.setInterpolator(new DecelerateInterpolator());

        _keychainDegradateAnimation.addAnimation(anim6);

        // The shrink waits 200 ms, then takes 200 ms; fillAfter keeps the halo at zero size
        // afterwards.
        ScaleAnimation anim7 = new ScaleAnimation(1,0,1,0, ScaleAnimation.RELATIVE_TO_SELF,.5f,ScaleAnimation.RELATIVE_TO_SELF,.5f);
        anim7.setDuration(200);
        anim7.setInterpolator(new AccelerateInterpolator());
        anim7.setStartOffset(200);

        _keychainInverseDegradateAnimation.addAnimation(anim7);
        _keychainInverseDegradateAnimation.setFillAfter(true);
        _keychainInverseDegradateAnimation.setFillEnabled(true);

        _keychainDegradateAnimation.setFillAfter(true);
        _keychainDegradateAnimation.setFillEnabled(true);


    }

    /**
     * Draws a 4 px stroked circle in a square bitmap of the given size; for 240 the radius is 116,
     * so the stroke spans 114 to 118 and stays inside the 120 px half-width.
     */
    private Bitmap getCircleBitmap(int imageSize) {

        int width = imageSize;
        int height= imageSize;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas circleCanvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setColor(0xff4bc1ea);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        int finalSize = imageSize/2 - 4;
        circleCanvas.drawCircle(circleCanvas.getWidth()/2, circleCanvas.getHeight()/2, finalSize, paint);


        return output;
    }

    /**
     * Acts only when the requested state differs from haloIsBeingShown, so repeated calls do not
     * restart a running animation.
     */
    private void showHalo(boolean show){
        if(haloIsBeingShown && !show){
            haloIsBeingShown = false;
            _keychainDegradateImage.startAnimation(_keychainInverseDegradateAnimation);
        } else if (!haloIsBeingShown && show){
            haloIsBeingShown = true;
            _keychainDegradateImage.startAnimation(_keychainDegradateAnimation);
        }
    }

    /**
     * Hiding clears both ring animations; showing starts both sets together so their timings stay
     * in step.
     */
    private void showWave(boolean show){
        if(waveIsBeingShown && !show){
            waveIsBeingShown = false;
            _keyringWaveImage.clearAnimation();
            _keyringSecondWaveImage.clearAnimation();
        } else if (!waveIsBeingShown && show){
            waveIsBeingShown = true;
            _keyringWaveImage.startAnimation(_firstWaveAnimation);
            _keyringSecondWaveImage.startAnimation(_secondWaveAnimation);
        }
    }

  /**
   * Replaces the button background with a drawable that slides a bitmap across it once every
   * animDuration, redrawn by a self-reposting runnable.
   */
  private void startButtonBackgroundAnimation(){
    final Bitmap assetSearching = BitmapFactory.decodeResource(getResources(), R.drawable.buscando);
    animStartTime = System.currentTimeMillis();
    Drawable resulting = new Drawable() {
      @Override
      public void draw(Canvas canvas) {
        final Paint paint = new Paint();
        // x runs from minus the bitmap width to the canvas width: for a 400 px canvas, a 100 px
        // bitmap and 1000 ms elapsed, left = -100 + 500 × 0.5 = 150.
        float left = (float)-assetSearching.getWidth()+(float)(canvas.getWidth()+assetSearching.getWidth())*((System.currentTimeMillis()-animStartTime)%animDuration)/(float)animDuration;
        float top = (canvas.getHeight()-assetSearching.getHeight())/2;

        canvas.drawBitmap(assetSearching, left, top, paint);

        // A 1 dp border, converted to pixels with the screen density.
        float paintWidth = (float)1*getResources().getDisplayMetrics().density;

        paint.setStrokeWidth(paintWidth);
        paint.setColor(getResources().getColor(R.color.vw_light_blue));
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(paintWidth, paintWidth, (float) (canvas.getWidth()), (float) (canvas.getHeight()), paint);
      }

      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
      }

      @Override
      public int getOpacity() {
        return PixelFormat.TRANSPARENT;
      }
    };

    if(mButtonAnimationHandler == null){
      mButtonAnimationHandler = new Handler();
    }
    // Reposts itself every 20 ms until stopButtonBackgroundAnimation removes all callbacks from
    // mButtonAnimationHandler.
    Runnable updateRunnable = new Runnable() {
      public void run() {
        _searchButton.invalidate();
        mButtonAnimationHandler.postDelayed(this, updateEach);
      }
    };

    // The first run invalidates at once and schedules the next frame.
    updateRunnable.run();

    _searchButton.setBackground(resulting);
  }

  public void stopButtonBackgroundAnimation(){
    // Restores the static bordered background and ends the redraw loop started by
    // startButtonBackgroundAnimation.
    _searchButton.setBackground(getResources().getDrawable(R.drawable.button_light_border));
    animStartTime = 0;
    if(mButtonAnimationHandler != null) {
      mButtonAnimationHandler.removeCallbacksAndMessages(null);
    }
  }
}
