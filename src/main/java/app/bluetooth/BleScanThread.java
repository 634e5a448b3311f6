/*
 * Runs one BLE discovery on its own thread and reports its progress to an event sink. run first
 * requires location services and the Bluetooth adapter to be on. If either is off, it posts an
 * error to the sink and ends without scanning. Otherwise it starts the scan with a callback whose
 * events are logged and forwarded. Each newly seen device is recorded in the shared
 * discoveredDevices map, keyed by name, before its name is sent. Every sink call is posted through
 * the handler, and stopScan can end the scan early from another thread.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.core.location.LocationManagerCompat;

import ble.BleConnection;
import ble.ScanCallback;

import plugin.ErrorCode;

import plugin.PluginCore;

/**
 * Checks location and Bluetooth, then starts a BLE scan. Results and errors go to the sink
 * through the handler, so they run on the handler's thread.
 */
public class BleScanThread extends Thread {

    private final Context context;
    private final PluginCore.EventSink sink;
    /**
     * Shared with the caller, this maps each reported device name to its BluetoothDevice; a name
     * already present is not reported again, even in a later scan that reuses the same map.
     */
    private final HashMap<String, Object> discoveredDevices;

    private final Handler handler;
    private final int scanTimeout;

    public BleScanThread(PluginCore.EventSink sink, AtomicBoolean stoppedScan, int scanTimeout, Handler handler, Context context, HashMap<String, Object> discoveredDevices) {
        this.sink = sink;
        this.scanTimeout = scanTimeout;
        this.context = context;
        this.handler = handler;
        this.discoveredDevices = discoveredDevices;
    }

    public void stopScan() {
        // The call takes no reference to this thread, so it acts on BleConnection's scan as a
        // whole.
        BleConnection.stopScan();
    }

    @Override
    public void run() {
        // CHECK Location and Bluetooth
        if (!LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    ErrorCode errorCode = ErrorCode.ADAPTER_LOCALIZATION_NOT_FOUND_ERROR;
                    sink.error(errorCode.getCode(), errorCode.getTitle(), errorCode.getDescription());
                }
            });
            // Returning here ends the thread, so no scan starts and "Discovery Started" is never
            // sent.
            return;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.d(this.getClass().getSimpleName(), " Bluetooth adapter is off. Thread finished.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorCode errorCode = null;
                    // Location is read again when the task runs on the handler's thread. If
                    // location went off after the check above, the location error is sent instead
                    // of the Bluetooth one.
                    if (LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))) {
                        errorCode = ErrorCode.ADAPTER_BLUETOOTH_NOT_FOUND_ERROR;
                    } else {
                        errorCode = ErrorCode.ADAPTER_LOCALIZATION_NOT_FOUND_ERROR;
                    }
                    sink.error(errorCode.getCode(), errorCode.getTitle(), errorCode.getDescription());
                }
            });
            return;
        }
        // scanTimeout is passed unchanged to BleConnection, and this thread ends when the scan
        // ends (timeout or stopScan). The callbacks below send "Discovery Started", one name per
        // new device, and "Discovery Finished".
        BleConnection.startScan(scanTimeout, new ScanCallback() {
            @Override
            public void onScanStopped() {
                Log.d(getClass().getSimpleName(), "BLE Stop scan");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sink.send("Discovery Finished");
                    }
                });

            }

            @Override
            public void onScanStarted() {
                Log.d(getClass().getSimpleName(), "BLE Start scan");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sink.send("Discovery Started");
                    }
                });
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // A null name becomes "BLE device", so all unnamed devices share one key and only
                // the first of them is stored and sent; two devices with the same real name
                // likewise collapse to one entry.
                String deviceName = device.getName() == null ? "BLE device" : device.getName();
                Log.d(getClass().getSimpleName(), "BLE device found - " + deviceName);
                if (!discoveredDevices.containsKey(deviceName)) {
                    discoveredDevices.put(deviceName, device);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sink.send(deviceName);
                        }
                    });
                }

            }
        });
    }
}
