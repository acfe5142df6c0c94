/*
 * Listener pairing an int result-code callback with a no-argument activateBluetooth call.
 */
package com.daldazo.VWConnect.Services.Bluetooth;

public interface VWBluetoothCallbacks {
    void bluetoothCallback(int err);
    void activateBluetooth();
}
