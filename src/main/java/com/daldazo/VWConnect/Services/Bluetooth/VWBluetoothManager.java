/*
 * Manages a Bluetooth Low Energy link to a keyfob. It scans, recognises the fob by name and
 * advertised identifier, connects, and authenticates with an AES-derived password. After that it
 * either registers the fob with a new password and identifiers, or keeps the link open for button,
 * battery and buzzer use. getInstance hands out one shared object, and static fields hold the
 * latest context, listener and user data store. GATT results arrive on callbacks that set the
 * volatile mError, while worker threads issue one read or write at a time through
 * readChar/writeChar and block in waitForReadWrite until that value leaves the waiting state.
 */
package com.daldazo.VWConnect.Services.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.AESHelper;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.Services.Utils;
import com.daldazo.VWConnect.VWConnect;

import java.util.List;
import java.util.UUID;

public class VWBluetoothManager{
    String TAG = "VW Connect Log";
    BluetoothAdapter mBLEAdapter = null;
    BluetoothGatt mBLEGatt = null;
    BluetoothDevice mDev;
    /**
     * Set on the first STATE_CONNECTED event and cleared on disconnect, so repeated connected
     * events do not start service discovery twice.
     */
    boolean devConnected = false;
    /**
     * True when the current connection matched stored identifiers, so the fob is already
     * registered. False when it matched the fixed factory identifier, which makes
     * generateUIDsAndPassword run the full registration and then drop the link.
     */
    Boolean binded = false;

    /**
     * Filled by parseCharacteristic during service discovery. Each stays null when the fob does
     * not expose a matching UUID, so the read and write sequences need discovery to have finished
     * first.
     */
    BluetoothGattCharacteristic
            password_char, manufacturer, serial_number, hardware_revision, software_revision,
            keys, register, buzzer, pseudo, battery, state, uuid1, uuid2, cal_power,txpower,
            config, url1, url2, flags, advtxpower, interval;

    /**
     * Result slot shared between the GATT callback thread and the worker thread.
     * readChar/writeChar set it to Utils.WAITING, a callback replaces it with OK or an error code,
     * and waitForReadWrite polls it. Being volatile makes the callback's write visible to the
     * polling thread.
     */
    static volatile int mError = -1;
    /**
     * Public and static, but getInstance is the path that reuses it and refreshes its context and
     * listener.
     */
    public static VWBluetoothManager instance;
    static UserDataManager usrMngr;
    static Context mContext = null;
    public boolean fromDfu = false;

    /**
     * The listener every progress and error code is sent to. It may be null after removeCallback,
     * so most call sites check it first.
     */
    static VWBluetoothCallbacks _bc;

    public VWBluetoothManager(Context context, VWBluetoothCallbacks btCallbacks){
        mContext = context;
        _bc = btCallbacks;
        usrMngr = new UserDataManager(context);
    }

    /**
     * Creates the shared manager on the first call. Each later call keeps the same object but
     * swaps in the new context and listener, so the screen that called most recently receives all
     * reports.
     */
    public static VWBluetoothManager getInstance(Context context, VWBluetoothCallbacks btCallbacks){
        if(instance == null){
            instance = new VWBluetoothManager(context,btCallbacks);
        }
        else{
            setContextCallback(context, btCallbacks);
        }

        return instance;
    }

    /**
     * A new UserDataManager is built for the new context, replacing the one bound to the previous
     * context.
     */
    private static void setContextCallback(Context cnt, VWBluetoothCallbacks clb){
        mContext = cnt;
        _bc = clb;
        usrMngr = new UserDataManager(mContext);
    }

    /**
     * Once cleared, button presses disconnect the fob, and a locked state ends in disconnectDevice
     * instead of a report.
     */
    public void removeCallback(){
        _bc = null;
    }

    Handler scanLoopHandler;
    Runnable scanLoopRunnable;

    /**
     * Returns a Utils code. With true it starts scanning; with false it stops the scan and its
     * restart loop. isBTEnabled runs first in both cases because it is also what fetches and
     * caches mBLEAdapter. When location is off, the listener's activateBluetooth is called, no
     * scan starts, and the method still returns Utils.OK.
     */
    public int startBLEScan(boolean endis){
        int err;
        if(endis) {
            err = isBTEnabled();
            if (err != Utils.OK) {
                if (err == Utils.BLUETOOTH_DISABLED) {
                    if (_bc != null) {
                        _bc.activateBluetooth();
                    }
                }
                return err;
            } else {
                if (!isGPSEnabled()) {
                    if (_bc != null) {
                        _bc.activateBluetooth();
                    }
                } else {
                    // The adapter is available here because isBTEnabled just returned OK.
                    mBLEAdapter.startLeScan(mLeScanCallback);
                    // new Handler() binds to the calling thread's looper, so the thread that calls
                    // this must have one.
                    scanLoopHandler = new Handler();
                    scanLoopRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mBLEAdapter.stopLeScan(mLeScanCallback);
                            mBLEAdapter.startLeScan(mLeScanCallback);
                            // Every 3000 ms the scan is stopped and started again, until
                            // startBLEScan(false) removes this runnable.
                            scanLoopHandler.postDelayed(this, 3000);
                        }
                    };
                    scanLoopHandler.postDelayed(scanLoopRunnable, 3000);
                }
            }
        }
        else{
            err = isBTEnabled();
            if (err != Utils.OK) {
                return err;
            }
            // Both fields are null if scanning was never enabled, so stopping before any start
            // skips straight to stopLeScan.
            if(scanLoopHandler != null && scanLoopRunnable != null) {
                scanLoopHandler.removeCallbacks(scanLoopRunnable);
            }
            mBLEAdapter.stopLeScan(mLeScanCallback);
        }
        err = Utils.OK;
        return err;
    }

    /**
     * Decides, from each advertisement, whether to connect, report a DFU device, or ignore it. Any
     * match calls startBLEScan(false) first, so a device is acted on only once per scan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device != null && device.getName() != null && device.getAddress() != null) {
                // The raw record becomes two hex characters per byte and is cut to the first 31
                // bytes. Characters 18 to 49 are bytes 9 to 24, a 16-byte identifier. Characters
                // 50 to 53 and 54 to 57 are the 2-byte major and minor. Together they make a
                // 40-character string that is compared with the stored identifiers.
                String adv = Utils.byteArrayToHex(scanRecord);
                adv = adv.substring(0, 62);
                String uuid = adv.substring(18, 50);
                String major = adv.substring(50, 54);
                String minor = adv.substring(54, 58);
                Log.i("DEVICE SCANNED", "RSSI: " + rssi + " DEVICE: " + device.getName() + " " + uuid + major + minor);
                // scanForDfu sets this flag, and then any device whose name contains "VWu" is
                // taken as the update target.
                if (dfuScan) {

                    if (device.getName().contains("VWu")) {
                        Log.i("DFU", "FOUND");
                        dfuScan = false;
                        mDev = device;
                        _bc.bluetoothCallback(Utils.BLUETOOTH_DFU_DEVICE_FOUND);
                        startBLEScan(false);
                    }
                } else {
                    // A 40-character stored UUID1 means a fob was registered before. Only that
                    // fob, advertising either stored identifier, is then accepted; the comparison
                    // ignores case.
                    if (usrMngr.getVWBeaconUUID1() != null && usrMngr.getVWBeaconUUID1().length() == 40) {
                        if (device.getName().equals("VOLKSWAGEN KEYFOB") && (usrMngr.getVWBeaconUUID1().toLowerCase().equals(uuid.toLowerCase() + major.toLowerCase() + minor.toLowerCase()) || usrMngr.getVWBeaconUUID2().toLowerCase().equals(uuid.toLowerCase() + major.toLowerCase() + minor.toLowerCase()))) {
                            binded = true;
                            startBLEScan(false);
                            mDev = device;
                            ((VWConnect) mContext.getApplicationContext()).disableRegions();
                            // The connect is posted to the main looper, so connectGatt runs on the
                            // main thread rather than on the scan callback's thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mBLEGatt = device.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                            Log.i("BTMNGR", "CONNECTING....");
                        } else if (fromDfu && device.getName().contains("VWu")) {
                            Log.i("DFU", "FOUND");
                            dfuScan = false;
                            fromDfu = true;
                            mDev = device;
                            _bc.bluetoothCallback(Utils.BLUETOOTH_DFU_DEVICE_FOUND);
                            startBLEScan(false);
                        }
                    } else {
                        // With no fob registered, only a fob advertising the fixed factory
                        // identifier is accepted. It must also be close: the RSSI must be above
                        // -55 dBm and at most 0. For example, -40 passes and -70 is ignored.
                        if (rssi > -55 && rssi <= 0 && device.getName().equals("VOLKSWAGEN KEYFOB") && (uuid + major + minor).equals("0000000000000000000000000000000000010002")) {
                            binded = false;
                            startBLEScan(false);
                            mDev = device;
                            ((VWConnect) mContext.getApplicationContext()).disableRegions();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mBLEGatt = device.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                            Log.i("BTMNGR", "CONNECTING....");
                        }
                    }
                }
            }

        }
    };

    /**
     * Returns the last device matched by the scan callback, or null if none has matched yet.
     */
    public BluetoothDevice getBleDevice(){
        return mDev;
    }

    /**
     * Walks every characteristic of every service so the fields are assigned before writePassword
     * reads pseudo and password_char. A null list leaves the fields as they are and starts no
     * authentication.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic :
                    gattService.getCharacteristics()) {
                parseCharacteristic(gattCharacteristic);
            }

        }
        writePassword();
    }

    /**
     * Used only as a Runnable wrapped in new Threads. It waits 2 s after a disconnect, then asks
     * the application to update the identifiers it follows. Exceptions are swallowed.
     */
    Thread restartBGScan = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("IN BG SCAN THREAD", "WAIT");
                Thread.sleep(2000);
                Log.i("IN BG SCAN THREAD", "START");
                ((VWConnect)mContext.getApplicationContext()).changedFollowedUUIDs();
            }
            catch (Exception e){}
        }
    });

    /**
     * Cleared by generateUIDsAndPassword just before it drops a freshly registered fob. That one
     * disconnect is then not reported to the listener, and the flag is set back to true.
     */
    boolean notify = true;
    /**
     * Android delivers these events on a thread of its own, not the worker thread that waits in
     * waitForReadWrite.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if(!devConnected) {
                    Log.i("BLE", "CONNECTED");
                    devConnected = true;
                    mBLEGatt.discoverServices();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                devConnected = false;
                Log.i("IN GATT CALLBACK","DISCONNECTED");
                // Closing and nulling the GATT object makes readChar/writeChar unusable until the
                // next connectGatt, and makes writePassword and the buzzer loop stop at their null
                // checks.
                if(mBLEGatt != null) {
                    mBLEGatt.close();
                    mBLEGatt = null;
                }
                if(notify) {
                    Log.i("IN GATT CALLBACK","NOTIFY TRUE");
                    Log.i("BLE", "DISCONNECTED");
                    if(_bc != null) {
                        _bc.bluetoothCallback(Utils.BLUETOOTH_DISCONNECTED);
                    }
                } else {
                    Log.i("IN GATT CALLBACK","NOTIFY FALSE");
                    Log.i("BLE", "DISCONNECTED");
                    notify = true;
                }
                // Every disconnect, reported or not, schedules the background scan restart.
                new Thread(restartBGScan).start();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            displayGattServices(gatt.getServices());
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mError = Utils.OK;
            }
            else{
                mError = Utils.BLUETOOTH_READING_ERROR;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mError = Utils.OK;
            }
            else{
                mError = Utils.BLUETOOTH_WRITING_ERROR;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            // Only a notification whose value hexes to "0b" counts as a button press; any other
            // value is ignored. With no listener attached, the press disconnects the fob.
            String new_button_val_str = Utils.byteArrayToHex(characteristic.getValue());
            if(new_button_val_str.equals("0b")){
                if(_bc != null) _bc.bluetoothCallback(Utils.BLUETOOTH_BUTTON_PRESSED);
                else{
                    gatt.disconnect();
                }
            }

        }

        // Completes enableButtonNotif. The outcome is stored in mError and forwarded to the
        // listener as BUTTON_NOTIFICATION_ENABLED or ERROR_WRITING_DESCRIPTOR.
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status){
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mError = Utils.BLUETOOTH_BUTTON_NOTIFICATION_ENABLED;
            }
            else{
                mError = Utils.BLUETOOTH_ERROR_WRITING_DESCRIPTOR;
            }
            if(_bc!=null) _bc.bluetoothCallback(mError);
        }
    };

    /**
     * Runs on a new thread because waitForReadWrite sleeps. It reads pseudo, builds a 16-byte AES
     * key from the first 6 bytes of pseudo and 10 bytes of the stored password, and encrypts a
     * fixed 16-byte block with it. It writes the result to password_char, then continues in
     * checkState on the same thread.
     */
    private void writePassword(){
        new Thread (new Runnable() {
            @Override
            public void run() {
                // If the link closed or the fob lacks the pseudo characteristic, the sequence ends
                // silently with no report.
                if(mBLEGatt == null) return;
                if(pseudo == null) return;

                readChar(pseudo);
                int err = waitForReadWrite();
                if(err != Utils.OK){
                    if(_bc != null) _bc.bluetoothCallback(err);
                }
                else{
                    // With no stored password, a built-in default hex string is used. It must
                    // decode to at least 10 bytes for the copy into the key.
                    String pwd = PreferenceManager.getDefaultSharedPreferences(mContext).getString("vwBeaconPassword", "00010001000100010004");
                    byte[] password = Utils.hexStringToByteArray(pwd);
                    byte[] key = new byte[16];
                    System.arraycopy(pseudo.getValue(),0,key,0,6);
                    System.arraycopy(password,0,key,6,10);
                    byte[] aesResult;
                    try{
                        aesResult = AESHelper.encrypt(key, new byte[]{(byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52, (byte) 0x52});
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        if(_bc!=null) _bc.bluetoothCallback(Utils.BLUETOOTH_ERROR_ENCRYPTING_PASS);
                        return;
                    }
                    // Only the first 16 bytes of the cipher output are written, matching the
                    // characteristic's block size.
                    byte[] correctEncryptedPwd = new byte[16];
                    System.arraycopy(aesResult,0,correctEncryptedPwd,0,16);
                    writeChar(password_char, correctEncryptedPwd);
                    err = waitForReadWrite();
                    if(err != Utils.OK){
                        if(_bc != null) _bc.bluetoothCallback(err);
                    }
                    else {
                        checkState();
                    }
                }
            }
        }).start();
    }

    /**
     * After authentication, reads state, serial number and software revision in turn, stopping at
     * the first failed read. A first state byte of 0 continues to registration. Any other value is
     * reported as BLUETOOTH_DEVICE_LOCKED, or disconnects when there is no listener.
     */
    private void checkState(){
        readChar(state);
        int err = waitForReadWrite();
        if(err != Utils.OK){
            if(_bc != null) _bc.bluetoothCallback(err);
        }
        else{
            if(state.getValue() != null && state.getValue()[0] == 0) {
                readChar(serial_number);
                err = waitForReadWrite();
                if(err != Utils.OK){
                    if(_bc != null) _bc.bluetoothCallback(err);
                }
                else{
                    if(serial_number.getValue() != null){
                        // The serial number bytes are stored as hex text through setVWBeaconMac.
                        String serial = Utils.byteArrayToHex(serial_number.getValue());
                        usrMngr.setVWBeaconMac(serial);
                        readChar(software_revision);
                        err = waitForReadWrite();
                        if(err != Utils.OK){
                            if(_bc != null) _bc.bluetoothCallback(err);
                        }
                        else{
                            if(software_revision.getValue() != null) {
                                // The revision bytes are turned into hex and then back into ASCII
                                // text. commit() writes the preference synchronously before
                                // registration begins.
                                String sw_rev = Utils.hexToAscii(Utils.byteArrayToHex(software_revision.getValue()));
                                Log.i("SW REV", "VER: " + sw_rev);
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("vwKeyUpdateString", sw_rev).commit();
                                generateUIDsAndPassword();
                            }
                            else{
                                if(_bc!=null) _bc.bluetoothCallback(Utils.BLUETOOTH_READING_ERROR);
                            }
                        }
                    }
                    else{
                        if(_bc!=null) _bc.bluetoothCallback(Utils.BLUETOOTH_READING_ERROR);
                    }
                }
            }
            else{
                if(_bc!=null) _bc.bluetoothCallback(Utils.BLUETOOTH_DEVICE_LOCKED);
                else{
                    disconnectDevice();
                }
            }
        }
    }

    /**
     * Parses the battery value as one base-16 number. A value of {0x5A} gives "5a" and returns 90.
     * It needs a successful readBattery first, so that battery holds a value.
     */
    public int getBattValue(){
        return Integer.parseInt(Utils.byteArrayToHex(battery.getValue()),16);
    }

    /**
     * Blocks the calling thread in waitForReadWrite, so it must not run on the main thread. With
     * no listener or no battery characteristic, it disconnects.
     */
    public void readBattery(){
        if (_bc != null && battery != null) {
            readChar(battery);
            int err = waitForReadWrite();
            if (err != Utils.OK) {
                if(_bc != null) _bc.bluetoothCallback(err);
            }
            else {
                _bc.bluetoothCallback(Utils.BLUETOOTH_GOT_BATTERY);
            }
        }
        else{
            disconnectDevice();
        }
    }

    /**
     * Does nothing unless a connection is recorded. devConnected is cleared first so a second call
     * returns immediately. The GATT object is disconnected and closed on the main thread.
     */
    public void disconnectDevice(){
        if(devConnected){
            devConnected = false;
            if(mBLEGatt != null && mBLEAdapter != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // checked twice: the disconnection callback may clear the field before and inside disconnect()
                        if(mBLEGatt != null) mBLEGatt.disconnect();
                        if(mBLEGatt != null) {
                            mBLEGatt.close();
                            mBLEGatt = null;
                        }
                    }
                });
            }
            new Thread(restartBGScan).start();
        }
    }

    /**
     * Registers new credentials while still authenticated with the old ones. It builds a 10-byte
     * random password, adds two check bytes, passes the block through AESHelper.decrypt with the
     * old key, and writes it to password_char. Then it writes two new random 20-byte identifiers.
     * Each step waits for the previous result. On failure with an unregistered fob,
     * resetBeaconInfo discards whatever was stored so far.
     */
    private void generateUIDsAndPassword(){
        String newPassString = usrMngr.generateNewByteArray(10);
        byte[] newPass = Utils.hexStringToByteArray(newPassString);
        byte[] CLEAR_TEXT = new byte[16];
        System.arraycopy(newPass,0,CLEAR_TEXT,0,10);
        // crc1 XORs the odd-indexed password bytes and goes to byte 14; crc2 XORs the even-indexed
        // bytes and goes to byte 15. Bytes 10 to 13 stay zero. For a password 01..0A, crc1 =
        // 02^04^06^08^0A = 02 and crc2 = 01^03^05^07^09 = 09.
        byte[] crc1 = new byte[]{(byte)(newPass[1]^newPass[3]^newPass[5]^newPass[7]^newPass[9])};
        byte[] crc2 = new byte[]{(byte)(newPass[0]^newPass[2]^newPass[4]^newPass[6]^newPass[8])};
        System.arraycopy(crc1,0,CLEAR_TEXT,14,1);
        System.arraycopy(crc2,0,CLEAR_TEXT,15,1);
        String pwd_old = PreferenceManager.getDefaultSharedPreferences(mContext).getString("vwBeaconPassword", "00010001000100010004");
        byte[] pwd_old_byte = Utils.hexStringToByteArray(pwd_old);
        readChar(pseudo);
        int err = waitForReadWrite();
        if(err != Utils.OK){
            if(_bc != null) _bc.bluetoothCallback(err);
        }
        else{
            // Same key layout as writePassword: 6 bytes of pseudo, then the 10 old password bytes.
            byte[] KEY = new byte[16];
            System.arraycopy(pseudo.getValue(),0,KEY,0,6);
            System.arraycopy(pwd_old_byte,0,KEY,6,10);
            byte[] newPassEncrypted = new byte[16];
            try {
                byte[] aesResult = AESHelper.decrypt(KEY,CLEAR_TEXT);
                System.arraycopy(aesResult,0, newPassEncrypted, 0, 16);
            } catch (Exception ex) {
                ex.printStackTrace();
                if(_bc != null) _bc.bluetoothCallback(Utils.BLUETOOTH_ERROR_ENCRYPTING_PASS);
                if(!binded) {
                    usrMngr.resetBeaconInfo();
                }
                return;
            }

            //write password
            writeChar(password_char, newPassEncrypted);
            err = waitForReadWrite();
            if(err != Utils.OK){
                if(_bc != null) _bc.bluetoothCallback(err);
                Log.i(TAG, "Error de contraseña!");
                if(!binded) {
                    usrMngr.resetBeaconInfo();
                }
            }
            else{
                // The new password is recorded only after the fob accepted it, and each identifier
                // only after its own write succeeded. A failure part way keeps the earlier values
                // unless resetBeaconInfo clears them.
                usrMngr.setVWBeaconPassword(newPassString);
                String newUuid1String = usrMngr.generateNewByteArray(20);
                writeChar(uuid1, Utils.hexStringToByteArray(newUuid1String));
                err = waitForReadWrite();
                if(err != Utils.OK){
                    if(_bc != null) _bc.bluetoothCallback(err);
                    Log.i(TAG, "Error de contraseña!");
                    if(!binded) {
                        usrMngr.resetBeaconInfo();
                    }
                }
                else {
                    usrMngr.setVWBeaconUUID1(newUuid1String);
                    String newUuid2String = usrMngr.generateNewByteArray(20);
                    writeChar(uuid2, Utils.hexStringToByteArray(newUuid2String));
                    err = waitForReadWrite();
                    if(err != Utils.OK){
                        if(_bc != null) _bc.bluetoothCallback(err);
                        Log.i(TAG, "Error de contraseña!");
                        if(!binded) {
                            usrMngr.resetBeaconInfo();
                        }
                    }
                    else{
                        usrMngr.setVWBeaconUUID2(newUuid2String);
                        // Only a first-time registration also writes tx power and the register
                        // value. An already registered fob skips both and keeps its connection.
                        if(!binded) {
                            //write tx Power
                            writeChar(txpower, Utils.hexStringToByteArray("06"));
                            err = waitForReadWrite();
                            if (err != Utils.OK) {
                                if (_bc != null) _bc.bluetoothCallback(err);
                                Log.i(TAG, "Error de escritura");
                                usrMngr.resetBeaconInfo();
                                return;
                            } else {
                                writeChar(register, Utils.hexStringToByteArray("0000000000000000000000000000000011"));
                                err = waitForReadWrite();
                                if (err != Utils.OK) {
                                    if (_bc != null) _bc.bluetoothCallback(err);
                                    Log.i(TAG, "Reg error");
                                    usrMngr.resetBeaconInfo();
                                    return;
                                }

                            }
                        }
                        Log.i(TAG, "ALL OK");
                        if(_bc != null) {
                            Log.i("TAG","CALLBACK NOT NULL");
                            _bc.bluetoothCallback(Utils.BLUETOOTH_CONNECTED);
                        }
                        // A newly registered fob is dropped with notify cleared, so the listener
                        // gets BLUETOOTH_CONNECTED but not the disconnect that follows.
                        if(!binded) {
                            notify = false;
                            mBLEGatt.disconnect();
                        }
                    }
                }
            }

        }
    }

    //READ/WRITE BLUETOOTH FUNCTIONS

    private int waitForReadWrite(){
        // Polls every 10 ms for up to 5 s. For example, a reply after 30 ms returns its code after
        // about three polls. No reply returns BLUETOOTH_READING_ERROR, even after a write.
        try {
            // The keyfob may never answer (request refused or link lost): wait 5 s at most
            long deadline = System.currentTimeMillis() + 5000;
            while (mError == Utils.WAITING && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            return mError == Utils.WAITING ? Utils.BLUETOOTH_READING_ERROR : mError;
        }
        catch (Exception e){
            return Utils.BLUETOOTH_READING_ERROR;
        }
    }

    /**
     * mError is set to WAITING before the request is sent, so a fast callback cannot be
     * overwritten by the reset.
     */
    private void readChar(BluetoothGattCharacteristic chr){
        mError = Utils.WAITING;
        mBLEGatt.readCharacteristic(chr);
    }

    /**
     * The value is placed in the characteristic's local copy before the write request sends it.
     */
    private void writeChar(BluetoothGattCharacteristic chr, byte[] value){
        mError = Utils.WAITING;
        chr.setValue(value);
        mBLEGatt.writeCharacteristic(chr);
    }

    //END READ/WRITE BLUETOOTH FUNCTION

    //BUZZER FUNCTIONS
    public void startBuzzerSound(){
        // Starts a loop that rings the buzzer every 2 s; stopBuzzerSound ends it.
        startBuzzerSoundOld();
    }

    public void stopBuzzerSound(){
        stopBuzzerSoundOld();
    }

    /**
     * Created with the constructing thread's looper. The loop runnable runs there, and each of its
     * waitForReadWrite calls blocks that thread for up to 5 s.
     */
    Handler mBuzzerLoopHandler = new Handler();
    /**
     * Writes "02" to the buzzer and, on success, schedules itself again through
     * startBuzzerSoundOld. A write error reports BLUETOOTH_ERROR_BUZZER and stops the loop. A
     * missing buzzer or closed link clears every pending message.
     */
    Runnable mBuzzerLoopRunnable = new Runnable() {
        @Override
        public void run() {
            if((buzzer != null) && (mBLEGatt != null)) {
                writeChar(buzzer, Utils.hexStringToByteArray("02"));
                int err = waitForReadWrite();
                if(err != Utils.OK){
                    if(_bc != null) _bc.bluetoothCallback(Utils.BLUETOOTH_ERROR_BUZZER);
                    stopBuzzerSoundOld();
                }
                else{
                    startBuzzerSoundOld();
                }
            }
            else{
                mBuzzerLoopHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Bluetooth is rechecked before each 2 s round. If it has been turned off, pending rounds are
     * removed and the listener is asked to turn it on. Other errors just leave nothing scheduled.
     */
    public void startBuzzerSoundOld(){

        int err = isBTEnabled();
        if(err != Utils.OK) {
            if (err == Utils.BLUETOOTH_DISABLED) {
                mBuzzerLoopHandler.removeCallbacksAndMessages(null);
                if (_bc != null) {
                    _bc.activateBluetooth();
                }
            }
        }
        else{
            mBuzzerLoopHandler.postDelayed(mBuzzerLoopRunnable, 2000);
        }
    }

    public void stopBuzzerSoundOld(){
        mBuzzerLoopHandler.removeCallbacksAndMessages(null);
    }

    //END BUZZER FUNCTIONS
    public void enableButtonNotif(){
        // Turns on local notifications for keys and writes the standard client characteristic
        // configuration descriptor (0x2902). The outcome reaches the listener through
        // onDescriptorWrite.
        new Thread(new Runnable(){
            @Override
            public void run() {
                mBLEGatt.setCharacteristicNotification(keys, true);
                BluetoothGattDescriptor descriptor = keys.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBLEGatt.writeDescriptor(descriptor);
            }
        }).start();
    }

    /**
     * Blocks the caller while writing "FF" to config. It reports BLUETOOTH_DFU_SET or
     * BLUETOOTH_DFU_ERROR.
     */
    public void setDfuMode(){
        writeChar(config, Utils.hexStringToByteArray("FF"));
        int err = waitForReadWrite();
        if(err != Utils.OK){
            if(_bc != null) _bc.bluetoothCallback(Utils.BLUETOOTH_DFU_ERROR);
        }
        else{
            _bc.bluetoothCallback(Utils.BLUETOOTH_DFU_SET);
        }
    }

    /**
     * Read by the scan callback; while true, only DFU-named devices are looked for.
     */
    boolean dfuScan = false;

    /**
     * The flag is set before scanning so the first results already take the DFU branch.
     */
    public void scanForDfu(){
        dfuScan = true;
        startBLEScan(true);

    }

    public void disableDfuScan(){
        dfuScan = false;
    }

    //ENABLE BLUETOOTH FUCNTIONS

    public int isBTEnabled() {

        // Checks run in order: Bluetooth hardware, then LE support, then the adapter, then whether
        // it is on. The adapter is fetched once and cached in mBLEAdapter, which startBLEScan and
        // the connect paths rely on.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            return Utils.BLUETOOTH_NOT_SUPPORTED; // Bluetooth is not supported.
        } else if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Utils.BLUETOOTH_LE_NOT_SUPPORTED;// Bluetooth LE is not supported.
        } else {
            if (mBLEAdapter == null) {
                mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (mBLEAdapter == null) {
                return Utils.BLUETOOTH_ERROR_GETTING_ADAPTER;
            }

            if (!mBLEAdapter.isEnabled()) {
                return Utils.BLUETOOTH_DISABLED;
            }
        }
        return Utils.OK;
    }

    /**
     * Only the GPS provider is checked; network location does not count.
     */
    public boolean isGPSEnabled(){
        final LocationManager manager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Builds the dialog on mContext with texts from act. Accept opens the location settings;
     * cancel finishes act.
     */
    public void showGPSDialog(final Activity act){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(act.getString(R.string.location_permission))
                .setCancelable(false)
                .setPositiveButton(act.getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        isShowing = false;
                        dialog.cancel();
                    }
                })
                .setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        act.finish();
                        isShowing = false;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // isShowing stops a second copy while one is open. The dialog cannot be cancelled, so only
        // the two buttons close it, and both reset the flag.
        if(!isShowing){
            isShowing = true;
            alert.show();
        }
    }

    /**
     * Declared after its first use, which Java allows for fields.
     */
    boolean isShowing = false;

    //END ENABLE BLUETOOTH FUNCTIONS
    private void parseCharacteristic(BluetoothGattCharacteristic mChar){
        // Each UUID is uppercased and matched by substring against a fixed list. The first match
        // assigns the field and the rest are skipped; unknown characteristics are ignored. The
        // four 2A.. entries are the standard Device Information characteristics.
        if(mChar.getUuid().toString().toUpperCase().contains("2A29")) manufacturer = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("2A25")) serial_number = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("2A27")) hardware_revision = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("2A28")) software_revision = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF81-64B3-CA09-229E-A5CA030321FA")) keys = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF82-64B3-CA09-229E-A5CA030321FA")) register = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF83-64B3-CA09-229E-A5CA030321FA")) buzzer = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF84-64B3-CA09-229E-A5CA030321FA")) password_char = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF85-64B3-CA09-229E-A5CA030321FA")) pseudo = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF86-64B3-CA09-229E-A5CA030321FA")) battery = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("27EFFF87-64B3-CA09-229E-A5CA030321FA")) state = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF1-0000-1000-8000-00805F9B34FB")) uuid1 = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF2-0000-1000-8000-00805F9B34FB")) uuid2 = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF3-0000-1000-8000-00805F9B34FB")) cal_power = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF4-0000-1000-8000-00805F9B34FB")) interval = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF5-0000-1000-8000-00805F9B34FB")) txpower = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF6-0000-1000-8000-00805F9B34FB")) config = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF7-0000-1000-8000-00805F9B34FB")) url1 = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF8-0000-1000-8000-00805F9B34FB")) url2 = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFF9-0000-1000-8000-00805F9B34FB")) flags = mChar;
        else
            if(mChar.getUuid().toString().toUpperCase().contains("0000FFFA-0000-1000-8000-00805F9B34FB")) advtxpower = mChar;
    }
}
