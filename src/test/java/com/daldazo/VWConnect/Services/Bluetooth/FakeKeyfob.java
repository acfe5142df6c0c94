package com.daldazo.VWConnect.Services.Bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.Services.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keyfob of the tests: a Robolectric Bluetooth device that advertises an iBeacon to the LE scan and serves,
 * through its ShadowBluetoothGatt, the characteristics VWBluetoothManager looks for. It answers as the keyfob:
 * locked until the password write is AES(key, 16 x 0x52) with key = pseudo[0..6] + password; once unlocked a
 * password write carries the new password (recovered by AES-encrypting it, two XOR check bytes at 14 and 15).
 */
public class FakeKeyfob extends BluetoothGattCallback {

    /**
     * The beacon value before any linking; linked() replaces it.
     */
    public static final String FACTORY_BEACON = "0000000000000000000000000000000000010002";
    /**
     * PASSWORD is 20 hex digits, the keyfob's 10-byte password.
     */
    public static final String SERIAL = "c0ffee012345", PASSWORD = "00010001000100010004";
    public static final UUID PASS = vw(4), BUZZER = vw(3), UUID1 = sig("FFF1");
    /**
     * Only the first 6 bytes go into the AES key.
     */
    static final byte[] PSEUDO = {9, 8, 7, 6, 5, 4, 3, 2};

    public final BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:FF:EE:01:23:45");
    /**
     * beacon and uuid2 follow the app's writes, and password does too once unlocked.
     */
    public String beacon = FACTORY_BEACON, password = PASSWORD, uuid2;
    public int rssi = -40;
    /** A characteristic the keyfob answers with a GATT failure. */
    public UUID failing;
    /** The keyfob never answers a read. */
    public boolean silent;
    /** The keyfob drops the link instead of serving its services. */
    public boolean outOfRange;
    /** Every write, as "first 8 digits of the UUID=hex". */
    public final List<String> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    final BluetoothGattService service = new BluetoothGattService(vw(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * 1 while locked, 0 once unlocked; set back to 1 at every connection.
     */
    final BluetoothGattCharacteristic state = add(vw(7), new byte[]{1});

    public FakeKeyfob(String name, int battery) {
        shadowOf(device).setName(name);
        add(sig("2A25"), Utils.hexStringToByteArray(SERIAL));
        add(sig("2A28"), "1.4.2".getBytes());
        add(vw(5), PSEUDO);
        add(vw(6), new byte[]{(byte) battery});
        // These start with no value until the app writes them.
        for (UUID id : new UUID[]{PASS, BUZZER, vw(1), vw(2), UUID1, sig("FFF2"), sig("FFF5")}) add(id, null);
        // Takes over the GATT callback: every event reaches this fake first, which forwards it to
        // the app's callback.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(this);
            shadowOf(g).addDiscoverableService(service);
            state.setValue(new byte[]{1});
            // Posted, so the connection arrives when the main looper next runs, after connectGatt
            // has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
        });
    }

    /** A keyfob bound before: the user signed in and linked, the keyfob's password and two UUIDs stored. */
    public static FakeKeyfob linked(int battery) {
        UserDataManager user = new UserDataManager(RuntimeEnvironment.getApplication());
        user.setLogged(true);
        user.setKeyType("normal");
        user.setLinked(true);
        FakeKeyfob keyfob = new FakeKeyfob("VOLKSWAGEN KEYFOB", battery);
        // Stored in the app too, so the app's unlock key matches this keyfob's.
        keyfob.password = "11223344556677889900";
        keyfob.beacon = "e2c56db5dffb48d2b060d0f5a71096e000010001";
        keyfob.uuid2 = "e2c56db5dffb48d2b060d0f5a71096e000010002";
        user.setVWBeaconPassword(keyfob.password);
        user.setVWBeaconUUID1(keyfob.beacon);
        user.setVWBeaconUUID2(keyfob.uuid2);
        return keyfob;
    }

    /**
     * Bluetooth and location on or off. AltBeacon's service answers later binds (RegionBootstrap) with a working
     * messenger; the app's own bind at start got none, so it is let through first, before a keyfob is linked.
     */
    public static void switchOn(boolean bluetooth, boolean location) {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.beaconService(new Handler(Looper.getMainLooper()));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, location);
    }

    /** After each test: lets the app's thread that restarts the beacon regions 2 s after a disconnection end here. */
    public static void awaitAppThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // startsWith also catches VWBluetoothManager's inner and anonymous classes.
                if (e.getClassName().startsWith(VWBluetoothManager.class.getName())) {
                    // Waits at most 10 s per thread.
                    t.join(10000);
                    break;
                }
            }
        }
        // Then runs what those threads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One advertisement heard by every LE scan running; true when a scan was running. */
    public boolean advertise() {
        // 62 bytes: the 9-byte prefix, the beacon's 40 hex digits as 20 bytes at 9 to 28, one byte
        // at 29, zeros after.
        byte[] record = new byte[62];
        System.arraycopy(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15}, 0, record, 0, 9);
        System.arraycopy(Utils.hexStringToByteArray(beacon), 0, record, 9, 20);
        record[29] = (byte) 0xc5;
        // Copied, so a callback that stops its scan doesn't change the list being walked.
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) scan.onLeScan(device, rssi, record);
        return !scans.isEmpty();
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        // outOfRange drops the link at discovery, so the app never sees the services.
        if (outOfRange) disconnect();
        else app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // silent drops the answer entirely; failing turns only that characteristic's answer into
        // GATT_FAILURE.
        if (!silent) app.onCharacteristicRead(g, c, c.getUuid().equals(failing) ? BluetoothGatt.GATT_FAILURE : status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue();
        // Logged even when the write then fails.
        writes.add(c.getUuid().toString().substring(0, 8) + "=" + Utils.byteArrayToHex(v));
        // Locked: only a value that AES-decrypts to sixteen 0x52 bytes unlocks; any other leaves
        // it locked and the status unchanged.
        if (c.getUuid().equals(PASS) && state.getValue()[0] == 1) {
            if (Arrays.equals(aes(Cipher.DECRYPT_MODE, v), filled(16, 0x52))) state.setValue(new byte[]{0});
        } else if (c.getUuid().equals(PASS)) {
            // Unlocked: encrypting with the current key recovers the new password, so only a value
            // decrypted with that key is accepted.
            byte[] clear = aes(Cipher.ENCRYPT_MODE, v);
            byte odd = 0, even = 0;
            // Bytes 0 to 9 are the password; byte 14 must be the XOR of its odd-index bytes, byte
            // 15 of the even ones.
            for (int i = 0; i < 10; i += 2) { even ^= clear[i]; odd ^= clear[i + 1]; }
            if (clear[14] != odd || clear[15] != even) status = BluetoothGatt.GATT_FAILURE;
            else password = Utils.byteArrayToHex(Arrays.copyOf(clear, 10));
        } else if (c.getUuid().equals(UUID1)) {
            beacon = Utils.byteArrayToHex(v);
        } else if (c.getUuid().equals(sig("FFF2"))) {
            uuid2 = Utils.byteArrayToHex(v);
        }
        // failing only changes the reported status: the values above are already taken.
        app.onCharacteristicWrite(g, c, c.getUuid().equals(failing) ? BluetoothGatt.GATT_FAILURE : status);
    }

    public int count(UUID id) {
        int n = 0;
        // Matched on the first 8 UUID digits, as logged; vw(3) and vw(4) already differ there.
        for (String w : writes) if (w.startsWith(id.toString().substring(0, 8))) n++;
        return n;
    }

    byte[] aes(int mode, byte[] data) {
        try {
            // Key: PSEUDO's first 6 bytes (09 08 07 06 05 04), then the 10 password bytes at 6 to
            // 15.
            byte[] key = Arrays.copyOf(PSEUDO, 16);
            System.arraycopy(Utils.hexStringToByteArray(password), 0, key, 6, 10);
            // ECB without padding: data must be a whole number of 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] filled(int n, int b) {
        byte[] a = new byte[n];
        Arrays.fill(a, (byte) b);
        return a;
    }

    BluetoothGattCharacteristic add(UUID id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    static UUID vw(int n) {
        // n must be one digit, keeping the first group at 8 hex digits.
        return UUID.fromString("27efff8" + n + "-64b3-ca09-229e-a5ca030321fa");
    }

    static UUID sig(String s) {
        // A 16-bit id on the Bluetooth base UUID.
        return UUID.fromString("0000" + s.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
    }
}
