/*
 * Callback for a Bluetooth device scan: its start, its stop, and each device found.
 */
package ble;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {
	void onScanStarted();

	void onScanStopped();

	void onDeviceFound(BluetoothDevice device);
}
