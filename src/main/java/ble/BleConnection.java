/*
 * Runs a serial byte link to a reader over Bluetooth LE GATT, plus a static BLE scan. connect
 * opens GATT and blocks until the callback has found the service, taken TX and RX and enabled RX
 * notifications, and only then marks the link connected; write sends chunks on TX, each waiting
 * for the callback's acknowledgement through a semaphore. RX notifications and link state changes
 * reach listeners as BleEvents from the GATT callback. startScan blocks its caller for the scan,
 * and stopScan ends it from any thread, the scan state being static and guarded by the class lock.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A serial link over GATT: the reader's service has a characteristic the app writes (TX) and one
 * that notifies the reader's bytes (RX). Data and changes of the link's state go to the listeners
 * as BleEvents. The static scan looks for BLE devices.
 */
public class BleConnection {
	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Bytes per write: the default ATT MTU of 23 less the 3-byte header. */
	private static final int CHUNK = 20;
	/**
	 * Limit both for connect to reach ready and for each chunk's acknowledgement.
	 */
	private static final long TIMEOUT_MS = 10000;

	/**
	 * The one running scan, shared by all instances; set and cleared only under the class lock.
	 */
	private static android.bluetooth.le.ScanCallback scanCallback;
	private static ScanCallback scanListener;
	private static CountDownLatch scanDone;

	private final BluetoothDevice device;
	private final Context context;
	/**
	 * Copy-on-write so GATT callback threads can notify while listeners are added or removed.
	 */
	private final List<BleListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Opened once the service is set up; connect waits on it.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	/**
	 * Released once per write callback; write takes one per chunk.
	 */
	private final Semaphore writeDone = new Semaphore(0);
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx;
	private volatile boolean connected;
	/**
	 * Set by disconnect before the link drops so the callback reports CLOSED rather than LOST.
	 */
	private volatile boolean closing;

	public BleConnection(BluetoothDevice device, Context context) {
		this.device = device;
		this.context = context;
	}

	public void addListener(BleListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BleListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(BleEvent event) {
		for (BleListener listener : listeners) {
			// DATA events go to onBleData, all others to onBleConnectionEvent.
			if (event.getType() == BleEvent.EventType.DATA) {
				listener.onBleData(event);
			} else {
				listener.onBleConnectionEvent(event);
			}
		}
	}

	/**
	 * Connects, discovers the reader's service and turns on RX notifications; throws when any step
	 * fails or takes longer than ten seconds.
	 */
	public void connect() throws IOException {
		gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
					connected = false;
					notifyListeners(new BleEvent(BleConnection.this, closing ? BleEvent.EventType.CONNECTION_CLOSED : BleEvent.EventType.CONNECTION_LOST));
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BluetoothGattService service = gatt.getService(SERVICE);
				// Any failure here returns without opening ready, so connect waits out its ten
				// seconds and throws.
				if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
					return;
				}
				tx = service.getCharacteristic(TX);
				BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
				if (tx == null || rx == null || !gatt.setCharacteristicNotification(rx, true)) {
					return;
				}
				// The descriptor write is only started; ready opens without waiting for it.
				BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(config);
				}
				ready.countDown();
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				writeDone.release();
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
				if (RX.equals(characteristic.getUuid())) {
					notifyListeners(new BleEvent(BleConnection.this, value));
				}
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				// The older platform callback delegates with the characteristic's current value.
				onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
			}
		});
		try {
			// connectGatt can return null; that and the timeout both disconnect before throwing.
			if (gatt == null || !ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				disconnect();
				throw new IOException("The reader's GATT service did not come up");
			}
		} catch (InterruptedException e) {
			disconnect();
			throw new IOException("Interrupted while connecting", e);
		}
		// connected is set only after ready, so writes before this fail with Not connected.
		connected = true;
		notifyListeners(new BleEvent(this, BleEvent.EventType.CONNECTION_ESTABLISHED));
	}

	/**
	 * Writes in chunks of 20 bytes, each after the previous one is acknowledged.
	 */
	@SuppressWarnings("deprecation")
	public void write(byte[] data) throws IOException {
		if (!connected) {
			throw new IOException("Not connected");
		}
		// Example: 45 bytes go as 20, 20 and 5; an empty array sends nothing.
		for (int at = 0; at < data.length; at += CHUNK) {
			byte[] chunk = Arrays.copyOfRange(data, at, Math.min(data.length, at + CHUNK));
			boolean started;
			// From API 33 the value is passed with the write; earlier it is set on the
			// characteristic first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				started = gatt.writeCharacteristic(tx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
			} else {
				tx.setValue(chunk);
				started = gatt.writeCharacteristic(tx);
			}
			try {
				// A write that did not start, or no callback within ten seconds, fails the whole
				// call; chunks already sent stay sent.
				if (!started || !writeDone.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					throw new IOException("Write failed");
				}
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while writing", e);
			}
		}
	}

	/**
	 * Closes the link; listeners hear CONNECTION_CLOSED if it was up.
	 */
	public void disconnect() {
		closing = true;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// connected is cleared before notifying, so the later disconnect callback does not report
		// again.
		if (connected) {
			connected = false;
			notifyListeners(new BleEvent(this, BleEvent.EventType.CONNECTION_CLOSED));
		}
	}

	/**
	 * Scans for timeout ms, or until stopScan, and returns when the scan is over; the callback
	 * hears the start, each result's device and the stop. A scan already running is stopped
	 * first.
	 */
	public static void startScan(int timeout, ScanCallback callback) {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		CountDownLatch done = new CountDownLatch(1);
		android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				callback.onDeviceFound(result.getDevice());
			}
		};
		// Ends a previous scan, whose waiting caller then returns, before this one takes the
		// static fields.
		stopScan();
		synchronized (BleConnection.class) {
			scanCallback = leCallback;
			scanListener = callback;
			scanDone = done;
		}
		callback.onScanStarted();
		scanner.startScan(leCallback);
		try {
			// Blocks until the timeout or until stopScan counts the latch down; an interrupt just
			// ends the wait early.
			done.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignored) {
		}
		// Does nothing if stopScan already ran.
		stopScan();
	}

	public static void stopScan() {
		android.bluetooth.le.ScanCallback leCallback;
		ScanCallback listener;
		// Fields are taken and cleared under the lock so only one caller stops a given scan; the
		// scanner and onScanStopped run outside it.
		synchronized (BleConnection.class) {
			leCallback = scanCallback;
			listener = scanListener;
			if (leCallback == null) {
				return;
			}
			scanCallback = null;
			scanListener = null;
			scanDone.countDown();
		}
		BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(leCallback);
		listener.onScanStopped();
	}
}
