/*
 * Keeps app-wide state that follows two beacon regions read from stored user data and reacts when
 * they are seen or lost. onCreate configures the AltBeacon BeaconManager and binds to it. Once the
 * service connects, onBeaconServiceConnect installs a range notifier and calls
 * changedFollowedUUIDs, which builds region1 and region2 and starts them only for a logged-in
 * user. Ranging region1 saves a position when the beacon first appears and again after two empty
 * scans. Seeing region2 raises an alarm, at most once per 65 seconds: a dialog over the current
 * activity when one is open, otherwise a notification whose volume changes returnToSoundMode can
 * undo.
 */
package com.daldazo.VWConnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.daldazo.VWConnect.Services.NotificationDeleteReceiver;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * BootstrapNotifier lets RegionBootstrap deliver region enter and exit events here, and
 * BeaconConsumer lets bind() report the connection through onBeaconServiceConnect.
 */
public class VWConnect extends Application implements BootstrapNotifier, BeaconConsumer {

    // String de TAG para los logs
    String TAG = "VWConnect";

    /**
     * Static so isInBeaconRegion can be read without the application instance; set true on the
     * first non-empty region1 scan and false after timesLostToSearchAgain empty scans in a row.
     */
    private static boolean mInBeaconRegion = false;
    /**
     * Static because the static returnToSoundMode reads it; assigned in onCreate, so it is null
     * before the application is created.
     */
    static SharedPreferences sett;

    /**
     * Loaded once in onCreate; the static getters return null if called before that.
     */
    private static Typeface vwbold;
    private static Typeface vwnormal;
    /**
     * Non-null only between enableRegions and disableRegions; enableRegions creates it only when
     * null, so repeated enables keep a single bootstrap.
     */
    private RegionBootstrap regionBootstrap = null;
    /**
     * Built by changedFollowedUUIDs: region1 drives position saving and region2 drives the alarm;
     * both stay null until both stored values exist.
     */
    private Region region1 = null;
    private Region region2 = null;

    private BeaconManager mBeaconManager;

    UserDataManager usrMngr;

    /**
     * Kept by anyActivityStarted and anyActivityStopped; soundAlarm shows an in-app dialog while
     * it is above zero and a notification otherwise.
     */
    private int anyActivitiesOpened = 0;

    boolean showingMbTutorial = false;

    /**
     * lostXTimes counts consecutive empty region1 scans and reaching timesLostToSearchAgain (2)
     * marks the beacon lost; hasBeenFound stays true once region1 has had a non-empty scan.
     */
    private int lostXTimes = 0;
    private int timesLostToSearchAgain = 2;
    private boolean hasBeenFound = false;

    public static Typeface getVWBold() {
        return vwbold;
    }

    public static Typeface getVWNormal() {
        return vwnormal;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any beacon callback, since soundAlarm and returnToSoundMode read sett
        // and am.
        sett = PreferenceManager.getDefaultSharedPreferences(this);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        usrMngr = new UserDataManager(this);

        // Para que al arrancar la app se inicialize el servicio del LocationManager
        ServiceLocator.getInstance().getLocationManager(this);

        vwbold = Typeface.createFromAsset(getAssets(), "fonts/VWHeadlineOT-Black.ttf");
        vwnormal = Typeface.createFromAsset(getAssets(), "fonts/VWHeadlineOT-Book.ttf");

        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "fonts/VWHeadlineOT-Black.ttf");
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/VWHeadlineOT-Book.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/VWHeadlineOT-Book.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/VWHeadlineOT-Black.ttf");

        Log.i(TAG, "App started up");
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // Layout in AltBeacon syntax: a matcher at bytes 2-3, identifiers of 16, 2 and 2 bytes at
        // 4-19, 20-21 and 22-23, and power at byte 24, which fits the 32+4+4 hex split in
        // changedFollowedUUIDs.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // SETUP THE PARAMETERS FOR WHEN THE APP IS IN THE FOREGROUND
        mBeaconManager.setForegroundScanPeriod(5100);
        // Foreground cycle is a 5.1 s scan then a 3 s pause; background keeps the 5.1 s scan with
        // a 6 s pause, about 11.1 s per cycle.
        mBeaconManager.setForegroundBetweenScanPeriod(3000);

        // SETUP THE PARAMETERS FOR WHEN THE APP IS IN THE BACKGROUND
        mBeaconManager.setBackgroundScanPeriod(5100);
        mBeaconManager.setBackgroundBetweenScanPeriod(6000);

        BeaconManager.setAndroidLScanningDisabled(true);
        // Binding completes asynchronously, so ranging setup and region loading wait for
        // onBeaconServiceConnect.
        mBeaconManager.bind(this);

        ServiceLocator.getInstance().getLocationManager(this);

    }

    /**
     * Rebuilds both regions from stored user data and must be called again after those values
     * change; the old regions are stopped first so a stale bootstrap or ranging session does not
     * keep running.
     */
    public void changedFollowedUUIDs() {

        disableRegions();
        // Leemos los datos guardados en UserData
        String beaconuuid1 = usrMngr.getVWBeaconUUID1();
        String beaconuuid2 = usrMngr.getVWBeaconUUID2();

        Log.i(TAG, "AFTER LOAD DATA - UUID1: " + beaconuuid1 + " UUID2: " + beaconuuid2);
        // If either value is missing nothing is rebuilt, and the previous Region objects are kept
        // but stay disabled.
        if (beaconuuid1 != null && beaconuuid2 != null) {
            // UUID (32 hex) + major (4 hex) + minor (4 hex)
            String uuid1 = beaconuuid1.substring(0, 32);
            // Major and minor are stored as hex but handed to Identifier.parse as decimal text, so
            // characters 32-35 "00FF" become "255"; a value shorter than 40 characters makes
            // substring throw.
            String major1 = beaconuuid1.substring(32, 36);
            String minor1 = beaconuuid1.substring(36, 40);
            String uuid2 = beaconuuid2.substring(0, 32);
            String major2 = beaconuuid2.substring(32, 36);
            String minor2 = beaconuuid2.substring(36, 40);
            region1 = new Region("normalBeaconAdvertising", Identifier.parse(uuid1), Identifier.parse(Integer.parseInt(major1, 16) + ""), Identifier.parse(Integer.parseInt(minor1, 16) + ""));
            region2 = new Region("beepBeaconAdvertising", Identifier.parse(uuid2), Identifier.parse(Integer.parseInt(major2, 16) + ""), Identifier.parse(Integer.parseInt(minor2, 16) + ""));
            // Regions are rebuilt either way but only started for a logged-in user.
            if (usrMngr.getLogged()) {
                enableRegions();
            } else {
                disableRegions();
            }
        }

    }

    /**
     * Does nothing until changedFollowedUUIDs has built both regions; starts monitoring through
     * RegionBootstrap and ranging through the BeaconManager, printing any exception instead of
     * throwing.
     */
    public void enableRegions() {
        try {
            if (region1 != null && region2 != null) {
                if (regionBootstrap == null) {
                    List<Region> regions = new ArrayList<>();
                    regions.add(region1);
                    regions.add(region2);
                    regionBootstrap = new RegionBootstrap(this, regions);
                }
                mBeaconManager.startRangingBeaconsInRegion(region1);
                mBeaconManager.startRangingBeaconsInRegion(region2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any exception from the manager is caught and printed, so this can run before the regions are
     * built, as changedFollowedUUIDs does on its first call.
     */
    public void disableRegions() {
        try {
            if (regionBootstrap != null) {
                regionBootstrap.disable();
            }
            // Cleared so the next enableRegions creates a fresh bootstrap.
            regionBootstrap = null;
            mBeaconManager.stopRangingBeaconsInRegion(region1);
            mBeaconManager.stopRangingBeaconsInRegion(region2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //LISTENERS
    // Peligro de ACTIVITY LEAKING
    private Activity mCurrentActivity = null;

    /**
     * Activities set this in onResume and clear it in onPause or onDestroy only if it still points
     * at them, as StartActivity does; displayAlert uses it as the dialog and sound context.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

    /**
     * Notificacion y mensaje de aviso
     */
    AlertDialog dialog;
    /**
     * mSoundPool, sound and prev_vol serve the in-app dialog: displayAlert sets them and its
     * dismiss listener releases the pool and restores prev_vol.
     */
    SoundPool mSoundPool;
    int sound;
    int prev_vol;

    /**
     * Static so returnToSoundMode can put back the ringer mode and notification volume that
     * soundAlarm saved before raising them.
     */
    static int prev_vol_notif;
    static AudioManager am;
    static int sound_mode_notif;

    private void soundAlarm() {

        boolean check = false;
        // An alarm fires only if none was recorded or the last was more than 65000 ms ago: an
        // entry 40 s after the previous alert is ignored, one at 70 s fires.
        if (sett.getLong("lastAlert", 0) == 0 || System.currentTimeMillis() - sett.getLong("lastAlert", 0) > 65000) {
            check = true;
        }

        if (check) {

            // - - - - - - - KPI FEATURE 'SEARCH DEVICE' - - - - - - - //
            ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("FEATURE_SEARCH_DEVICE", ServiceLocator.getInstance().getUserDataManager(this).getMail(), ServiceLocator.getInstance().getUserDataManager(this).getUserPassword(), "");
            // The timestamp is written before the alert is shown, with commit so it is stored
            // synchronously.
            sett.edit().putLong("lastAlert", System.currentTimeMillis()).commit();
            if (anyActivitiesOpened > 0) {
                displayAlert();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notif_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_big))
                        .setColor(Color.parseColor("#4bc1ea"))
                        .setContentTitle(getString(R.string.linkSuccessLabelPrefix))
                        .setContentText(getString(R.string.device_found))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.device_found)));
                builder.setAutoCancel(true);

                builder.setLights(Color.BLUE, 500, 500);
                Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.beep_vw_connect);
                // Ringer mode and notification volume are saved before they are forced to normal
                // and maximum, so returnToSoundMode can restore them.
                sound_mode_notif = am.getRingerMode();
                prev_vol_notif = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                if (sett.getBoolean("vwAllowSound", true)) {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

                }

                builder.setSound(soundUri);
                Notification notification = builder.build();
                // Notif Delete
                PendingIntent pDeleteIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationDeleteReceiver.class), 0);
                notification.deleteIntent = pDeleteIntent;

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1257, notification);
            }
        }
    }

    /**
     * Restores what soundAlarm saved; does nothing when sound is disallowed, matching soundAlarm,
     * which only changed the settings in that case, or before onCreate has assigned am.
     */
    public static void returnToSoundMode() {
        if (sett.getBoolean("vwAllowSound", true)) {
            if (am != null) {
                am.setRingerMode(sound_mode_notif);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prev_vol_notif, 0);
            }
        }
    }

    /**
     * Posts to the main looper so the dialog and its listeners run on the UI thread whatever
     * thread the caller is on.
     */
    public void displayAlert() {
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Si el aviso anterior sigue abierto, vuelve a sonar en el: no se pierden su SoundPool ni el volumen previo
                        if (dialog != null && dialog.isShowing()) {
                            mSoundPool.play(sound, 1, 1, 0, 0, 1);
                            return;
                        }
                        // We need the streams to be managed
                        prev_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (sett.getBoolean("vwAllowSound", true)) {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        }
                        // A one-stream pool whose load is asynchronous, so playback starts in the
                        // load listener once the loaded sample id equals sound.
                        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (sampleId == sound) {
                                    mSoundPool.play(sound, 1, 1, 0, 0, 1);
                                }
                            }
                        });
                        // soundAlarm only reaches this path while anyActivitiesOpened is positive,
                        // when a current activity is expected to be set.
                        sound = mSoundPool.load(getCurrentActivity(), R.raw.beep_vw_connect, 1);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                        builder.setTitle(getString(R.string.linkSuccessLabelPrefix));
                        builder.setMessage(getString(R.string.device_found));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Al cerrarse el aviso de cualquier forma (OK, atras, fuera) se para el sonido y vuelve el volumen
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                // The pool is released here, so the next alert builds a new one.
                                mSoundPool.stop(sound);
                                mSoundPool.release();
                                if (sett.getBoolean("vwAllowSound", true)) {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, prev_vol, 0);
                                }
                            }
                        });

                        dialog = builder.create();
                        dialog.show();
                    }
                }
        );
    }

    public void anyActivityStarted() {
        anyActivitiesOpened++;
    }

    public void anyActivityStopped() {
        // An unbalanced stop is logged but still decremented.
        if (anyActivitiesOpened <= 0) {
            Log.i("VWApplication", "Bad stopping activity");
        }
        anyActivitiesOpened--;
    }

    public void showingMobileInstructions(boolean bool) {
        showingMbTutorial = bool;
    }

    // BEACON LISTENERS

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    @Override
    public void didEnterRegion(Region region) {
        // Only region2 raises the alarm; region1 entries, including those forwarded from ranging,
        // are ignored here.
        if (region.getUniqueId().equals(region2.getUniqueId())) {
            soundAlarm();
        }

    }

    @Override
    public void didExitRegion(Region region) {
        // Leaving region1 saves a position, as ranging does after two empty scans.
        if (region.getUniqueId().equals(region1.getUniqueId())) {
            // Persistimos con GPS que ya no estamos cerca del beacon
            ServiceLocator.getInstance().getLocationManager(VWConnect.this).savePosition();
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        // Receives each ranging cycle for both regions: region1 results track presence, and
        // region2 results trigger the alarm, throttled inside soundAlarm.
        mBeaconManager.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                Log.i("ALTBEACON SCAN", "Found " + beacons.size() + " beacons in Region " + region.getUniqueId() + " - " + region.getId1() + " - " + region.getId2() + " - " + region.getId3());
                if (region1 != null) {
                    if (region.getUniqueId().equals(region1.getUniqueId())) {
                        if (beacons.size() > 0) {
                            didEnterRegion(region1);
                            if (beacons.iterator().hasNext()) {
                                // The position is saved only on the transition into range, not on
                                // every scan while the beacon is present.
                                if (!mInBeaconRegion) {
                                    ServiceLocator.getInstance().getLocationManager(VWConnect.this).savePosition();
                                    mInBeaconRegion = true;
                                }
                                lostXTimes = 0;
                                hasBeenFound = true;
                            }
                        } else {
                            // Trace with the limit at 2: the first empty scan only counts, the
                            // second saves a position if the beacon was ever found and clears
                            // mInBeaconRegion, and later ones skip the save because the count is
                            // no longer equal to 2.
                            lostXTimes++;
                            if (lostXTimes == timesLostToSearchAgain && hasBeenFound) {
                                ServiceLocator.getInstance().getLocationManager(VWConnect.this).savePosition();
                            }
                            if (lostXTimes >= timesLostToSearchAgain) {
                                mInBeaconRegion = false;
                            }
                        }
                    }
                }
                if (region2 != null) {
                    if (region.getUniqueId().equals(region2.getUniqueId())) {
                        if (beacons.size() > 0) {
                            didEnterRegion(region2);
                        }
                    }
                }

            }

        });

        // Regions are built only after the service connects, so ranging always starts on a bound
        // manager.
        changedFollowedUUIDs();

    }

    /**
     * Returns the last region1 presence state set by ranging.
     */
    public static boolean isInBeaconRegion() {
        return mInBeaconRegion;
    }

}
