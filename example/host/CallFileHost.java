/*
 * Drives RfidPlugin from a script of text lines under Robolectric and prints each answer as one
 * line. The constructor builds an Activity, switches Bluetooth and location on and hands the
 * plug-in the messenger and the activity; run then feeds each script line to runLine, which
 * dispatches on its first word. Reader bytes travel through ReaderDevice: link points its output
 * at a GATT notification, a classic socket or a USB connection, while pump threads and the GATT
 * wrapper feed the app's writes back to it. step, called whenever the host waits, idles the main
 * looper and lets radio fake scan results, discovery and ACL broadcasts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import ble.BleConnection;
import p6.Messenger;
import p6.d_2;
import p6.k_2;
import plugin.RfidPlugin;
import standin.ReaderDevice;
import standin.SensorTag;
import standin.StandInTag;
import tagreader.ByteUtils;

/**
 * Does the host app's part for RfidPlugin under Robolectric: an Activity with Bluetooth and
 * location on, the plug-in attached as the engine attaches it, and the radio and USB bus that
 * carry the stand-in reader's bytes. It runs a call file line by line and prints every reply,
 * error, not-implemented and event as one line; the README describes the lines.
 */
public class CallFileHost {
	/**
	 * Service UUID passed when the classic socket is created in wireClassicSocket.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Wall-clock limit for call to wait for a reply; past it a noreply line is printed and the
	 * script goes on.
	 */
	private static final long CALL_TIMEOUT_MS = 30000;

	private final Consumer<String> out;
	private final Activity activity;
	private final Messenger messenger = new Messenger();
	private final RfidPlugin plugin = new RfidPlugin();
	/**
	 * Handed to the plug-in in the constructor and again at detach; it only ever returns this
	 * host's messenger.
	 */
	private final g6.a_2.b_2 engineBinding = () -> messenger;
	private final ReaderDevice reader = new ReaderDevice();
	/**
	 * Listeners passed to c of the object given to plugin.d; answerPermissions delivers each
	 * permission result to all of them, in the order they were added.
	 */
	private final List<p6.p_2> permissionListeners = new ArrayList<>();
	/**
	 * Scan callbacks that already got their one result, compared by identity, so a callback is
	 * answered once however its equals behaves, while a new callback object gets its own result.
	 */
	private final Set<ScanCallback> scansAnswered = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	/**
	 * Set by link and onGatt and null until the script links that kind of reader; radio and detach
	 * check them before use.
	 */
	private BluetoothDevice bleDevice;
	private BluetoothGatt bleGatt;
	private BluetoothDevice classicDevice;
	private BluetoothSocket classicSocket;
	/**
	 * True once ACTION_FOUND went out for the current discovery, so radio sends it once per
	 * discovery run.
	 */
	private boolean classicFound;
	/**
	 * Last ACL state broadcast, compared on each step with the socket's isConnected so connected
	 * and disconnected are each sent once per change.
	 */
	private boolean aclConnected;
	private UsbDevice usbDevice;
	/**
	 * The connection radio last started a pump for; a newer lastConnection gets a pump of its own.
	 */
	private UsbDeviceConnection usbConnection;

	public CallFileHost(Consumer<String> out) {
		this.out = out;
		// setup takes the activity through creation and resume, so it is ready to host the
		// plug-in.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		// HostUsbManager keeps these in static fields, so a previous host's connection and request
		// are cleared before this one starts.
		HostUsbManager.lastConnection = null;
		HostUsbManager.lastPermissionRequest = null;
		// The plug-in gets the binding through c and the activity side through d; the anonymous
		// object's f returns this activity and its c keeps each listener it is given.
		plugin.c(engineBinding);
		plugin.d(new h6.c_2() {
			@Override
			public void c(p6.p_2 listener) {
				permissionListeners.add(listener);
			}

			@Override
			public Activity f() {
				return activity;
			}
		});
	}

	/** Runs every line of a call file. */
	public void run(List<String> lines) throws Exception {
		// Each line is trimmed; blank lines and lines starting with # are skipped, and every
		// $FILES becomes the activity's files directory, so $FILES/list.txt turns into an absolute
		// path under getFilesDir.
		for (String line : lines) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				runLine(line.replace("$FILES", activity.getFilesDir().getPath()));
			}
		}
	}

	private void runLine(String line) throws Exception {
		// Splits off the first word as the command; the rest, possibly empty, is its argument,
		// e.g. "wait 200" gives wait and "200".
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "reader":
				configureReader(json(rest));
				break;
			case "tag":
				addTag(json(rest));
				break;
			case "link": {
				String[] parts = rest.split("\\s+", 2);
				// The first word is the link type, 0 BLE, 1 classic, 2 USB; the JSON config after
				// it is optional and defaults to {}.
				link(Integer.parseInt(parts[0]), json(parts.length > 1 ? parts[1] : "{}"));
				break;
			}
			case "call":
			case "send": {
				String[] parts = rest.split("\\s+", 3);
				// Words are alias, method and optional JSON arguments; the split stops at three
				// parts so the JSON keeps its spaces. send is the same call without waiting, so
				// its answer prints during a later wait or call.
				call(parts[0], parts[1], parts.length > 2 ? decode(parts[2]) : null, words[0].equals("call"));
				break;
			}
			case "listen": {
				String[] parts = rest.split("\\s+", 2);
				String channel = channel(parts[0]);
				Object arguments = parts.length > 1 ? decode(parts[1]) : null;
				// Events print with the alias as written in the script, not the resolved channel
				// name.
				messenger.listen(channel, arguments, new d_2.b_2() {
					@Override
					public void a(Object event) {
						print("event " + parts[0] + " " + show(event));
					}

					@Override
					public void b(String code, String message, Object details) {
						print("eventerror " + parts[0] + " " + code + " " + message);
					}

					@Override
					public void c() {
						print("endofstream " + parts[0]);
					}
				});
				break;
			}
			case "cancel": {
				String[] parts = rest.split("\\s+", 2);
				messenger.cancel(channel(parts[0]), parts.length > 1 ? decode(parts[1]) : null);
				break;
			}
			case "wait":
				// Duration is in milliseconds of wall time.
				runFor(Long.parseLong(rest.trim()));
				break;
			case "file": {
				String[] parts = rest.split("\\s+", 2);
				File file = new File(activity.getFilesDir(), parts[0]);
				// The file is made in the files directory; a literal backslash-n in the text
				// becomes a newline, and with no text the file is written empty.
				Files.write(file.toPath(), (parts.length > 1 ? parts[1].replace("\\n", "\n") : "").getBytes(StandardCharsets.UTF_8));
				break;
			}
			case "permissions":
				answerPermissions(json(rest));
				break;
			case "usbpermission":
				answerUsbPermission(Boolean.parseBoolean(rest.trim()));
				break;
			case "notifications":
				printNotifications();
				break;
			case "detach":
				// After b and g the line reports how many broadcast receivers the application
				// still has registered and, for links that were made, whether the classic socket
				// is connected and whether the GATT is closed.
				plugin.b();
				plugin.g(engineBinding);
				print("detached receivers " + shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size()
						+ (classicSocket != null ? ", socket " + (classicSocket.isConnected() ? "open" : "closed") : "")
						+ (bleGatt != null ? ", gatt " + (shadowOf(bleGatt).isClosed() ? "closed" : "open") : ""));
				break;
			default:
				// Any unknown command stops the whole run with an exception.
				throw new IllegalArgumentException("Unknown line: " + line);
		}
	}

	/**
	 * Synchronized because replies can arrive off the main thread, where onMainThread still
	 * prints, and must not interleave with other lines in out.
	 */
	private synchronized void print(String line) {
		out.accept(line);
	}

	// ---- channels

	/**
	 * A channel by its full name, or by its alias: main, cancel (method channels), finder, status,
	 * commands (event channels).
	 */
	private String channel(String alias) {
		String suffix;
		switch (alias) {
			case "main":
				suffix = "";
				break;
			case "cancel":
				suffix = "_cancel_operation";
				break;
			case "finder":
				suffix = "_async_finder";
				break;
			case "status":
				suffix = "_connection_status";
				break;
			case "commands":
				suffix = "_async_commands";
				break;
			default:
				return alias;
		}
		// The empty suffix of main matches every name, so the shortest channel wins: with x and
		// x_cancel_operation registered, main gives x and cancel gives x_cancel_operation. When no
		// name ends with the suffix the result is null.
		String found = null;
		for (String name : messenger.channels()) {
			if (name.endsWith(suffix) && (found == null || name.length() < found.length())) {
				found = name;
			}
		}
		return found;
	}

	private void call(String alias, String method, Object arguments, boolean waitForReply) {
		// A one-element array so the anonymous reply handler can set the flag the wait loop below
		// reads.
		final boolean[] replied = {false};
		messenger.invokeMethod(channel(alias), method, arguments, new k_2.d_2() {
			@Override
			public void a(Object result) {
				onMainThread();
				print("reply " + method + " " + show(result));
				replied[0] = true;
			}

			@Override
			public void b(String code, String message, Object details) {
				onMainThread();
				print("error " + method + " " + code + " " + message);
				replied[0] = true;
			}

			@Override
			public void c() {
				onMainThread();
				print("notimplemented " + method);
				replied[0] = true;
			}

			/** As the engine does, a reply off the main thread is refused: it is lost. */
			private void onMainThread() {
				// replied is set before throwing so the wait loop ends at once rather than running
				// on into the timeout.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					print("offmain " + method);
					replied[0] = true;
					throw new IllegalStateException("Reply to " + method + " off the main thread");
				}
			}
		});
		// Stepping the looper and radio until a handler runs lets the plug-in's reply take several
		// looper passes and radio events.
		long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
		while (waitForReply && !replied[0]) {
			if (System.currentTimeMillis() > end) {
				print("noreply " + method);
				return;
			}
			step();
		}
	}

	/** Lets the main looper, the radio and the bus run for ms milliseconds. */
	public void runFor(long ms) {
		// A do-while, so at least one step happens even for 0 ms: wait 0 still idles the looper
		// once.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	private void step() {
		// Pending main-looper work runs first, then the radio's fake events, whose broadcasts run
		// on a later pass; the short sleep gives pump threads time to hand the app's bytes to the
		// reader.
		shadowOf(Looper.getMainLooper()).idle();
		radio();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// Restores the interrupt flag rather than swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	// ---- the stand-in reader and its tags

	private void configureReader(JSONObject config) throws Exception {
		// Each key is optional: a missing key keeps the reader's current value, so several reader
		// lines add up.
		reader.model = config.optString("model", reader.model);
		reader.serial = config.optString("serial", reader.serial);
		reader.readerId = config.optString("readerId", reader.readerId);
		reader.status = config.optInt("readerStatus", reader.status);
		reader.firmware = config.optString("firmware", reader.firmware);
		reader.power = config.optInt("power", reader.power);
		reader.minPower = config.optInt("minPower", reader.minPower);
		reader.maxPower = config.optInt("maxPower", reader.maxPower);
		// region and airlinkProfile are narrowed to short, keeping only their low 16 bits.
		reader.region = (short) config.optInt("region", reader.region);
		reader.airlinkProfile = (short) config.optInt("airlinkProfile", reader.airlinkProfile);
		reader.inventoryCycle = config.optInt("inventoryCycle", reader.inventoryCycle);
		reader.tagAccessTime = config.optInt("tagAccessTime", reader.tagAccessTime);
		// linkStates entries are added or overwritten by antenna name; antennas not named keep
		// their state.
		JSONObject links = config.optJSONObject("linkStates");
		if (links != null) {
			for (Iterator<String> it = links.keys(); it.hasNext(); ) {
				String antenna = it.next();
				reader.linkStates.put(antenna, links.getInt(antenna));
			}
		}
	}

	private void addTag(JSONObject config) throws Exception {
		JSONObject sensor = config.optJSONObject("sensor");
		// kill and access are hex strings parsed as long and narrowed to int, so eight digits fit
		// and "FFFFFFFF" becomes -1; missing ones are 0. antenna defaults to Ant0, tid is at least
		// 12 bytes and user at least 512.
		StandInTag tag = new StandInTag(ByteUtils.hexToBytes(config.getString("epc")), config.optString("antenna", "Ant0"),
				(int) Long.parseLong(config.optString("kill", "0"), 16), (int) Long.parseLong(config.optString("access", "0"), 16),
				bank(config, "tid", 12), bank(config, "user", 512), 80);
		// memory keys are two integers joined by a colon, e.g. "3:2", passed as the first two
		// arguments of load with the hex value's bytes; a key without a colon throws.
		JSONObject words = config.optJSONObject("memory");
		if (words != null) {
			for (Iterator<String> it = words.keys(); it.hasNext(); ) {
				String key = it.next();
				String[] at = key.split(":");
				tag.load(Integer.parseInt(at[0]), Integer.parseInt(at[1]), ByteUtils.hexToBytes(words.getString(key)));
			}
		}
		if (sensor != null) {
			// Missing sensor fields default to type 0, temperature 20.0 and period 1000.
			tag.sensor = new SensorTag(sensor.optInt("type", 0), sensor.optDouble("temperature", 20.0), sensor.optInt("period", 1000));
		}
		// Added while holding the reader's monitor, since pump threads call into the reader at the
		// same time.
		synchronized (reader) {
			reader.tags.add(tag);
		}
	}

	/** A bank's content: the hex given, padded with zeros to at least size bytes. */
	private static byte[] bank(JSONObject config, String key, int size) throws Exception {
		// Example: tid "E2801160" with size 12 gives 12 bytes, the four given then eight zeros;
		// hex longer than size is kept whole, and a missing key gives all zeros.
		byte[] given = ByteUtils.hexToBytes(config.optString(key, ""));
		byte[] bank = new byte[Math.max(size, given.length)];
		System.arraycopy(given, 0, bank, 0, given.length);
		return bank;
	}

	// ---- links: the radio and the USB bus

	private void link(int type, JSONObject config) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Both default when absent; address is used by the BLE and classic links, and name also
		// becomes the USB product name.
		String name = config.optString("name", "Reader");
		String address = config.optString("address", "00:11:22:33:44:55");
		// Each link replaces the reader's output, so the reader answers only on the link set up
		// last.
		switch (type) {
			case 0:
				// The interceptor makes onGatt run when the app connects GATT to this device,
				// which is where the service and the byte routing are set up.
				bleDevice = adapter.getRemoteDevice(address);
				shadowOf(bleDevice).setName(name);
				shadowOf(bleDevice).setGattConnectionInterceptor(this::onGatt);
				break;
			case 1: {
				classicDevice = adapter.getRemoteDevice(address);
				shadowOf(classicDevice).setName(name);
				// Wired before the app connects, so the socket it gets already carries the
				// reader's bytes.
				wireClassicSocket();
				break;
			}
			case 2: {
				// Endpoint 0x81 has the direction bit set, in from device to app, and 0x01 is out;
				// both are bulk with 64-byte packets.
				UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
				UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
				UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
				data.setEndpoints(new UsbEndpoint[] {in, out});
				UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
				configuration.setInterfaces(new UsbInterface[] {data});
				usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1111, 0x2222, UsbConstants.USB_CLASS_COMM, 0, 0,
						"Maker", name, "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
				UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
				// permission defaults to true; false makes the app ask, and a usbpermission line
				// answers it later.
				shadowOf(manager).addOrUpdateUsbDevice(usbDevice, config.optBoolean("permission", true));
				// Broadcast as the system does when a device is plugged in.
				activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
				// Reader bytes go to whichever connection the app opened last; before it opens one
				// they are dropped.
				reader.setOutput(bytes -> {
					UsbDeviceConnection connection = HostUsbManager.lastConnection;
					if (connection != null) {
						shadowOf(connection).writeIncomingData(bytes);
					}
				});
				break;
			}
			default:
				throw new IllegalArgumentException("Link type " + type);
		}
	}

	/**
	 * Robolectric hands out one socket for every device until it is reset: this is the next one
	 * the app gets, carrying the reader's bytes both ways.
	 */
	private void wireClassicSocket() throws IOException {
		classicSocket = classicDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
		OutputStream toApp = shadowOf(classicSocket).getInputStreamFeeder();
		reader.setOutput(bytes -> {
			try {
				toApp.write(bytes);
				toApp.flush();
			} catch (IOException ignored) {
				// the app closed the link
			}
		});
		// The sink is fixed here, so the supplier always returns the same stream and pump's retry
		// covers reads that fail before the app writes.
		InputStream fromApp = shadowOf(classicSocket).getOutputStreamSink();
		pump(() -> fromApp);
	}

	/**
	 * Feeds the reader everything the app writes on a stream, on a thread of its own. The stream
	 * is asked for again after a failure: a USB connection has none until its interface is
	 * claimed, and a pipe whose last writer thread ended fails until the next write.
	 */
	private void pump(java.util.function.Supplier<InputStream> fromApp) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int count = fromApp.get().read(buffer);
					// End of stream ends the thread; a closed classic socket ends its pump this
					// way, and wireClassicSocket starts a new one.
					if (count < 0) {
						return;
					}
					// Copies only the bytes read: a 7-byte write yields a 7-byte array, not the
					// 1024-byte buffer.
					reader.receive(java.util.Arrays.copyOf(buffer, count));
				} catch (IOException | NullPointerException e) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException interrupted) {
						return;
					}
				}
			}
		}, "HostPump");
		// Daemon, so a pump still blocked in read does not keep the JVM alive after the run.
		thread.setDaemon(true);
		thread.start();
	}

	/** A GATT connection to the BLE reader: its serial service, and its bytes both ways. */
	private void onGatt(BluetoothGatt gatt) {
		bleGatt = gatt;
		// Service and characteristics use BleConnection's UUIDs, so the app finds TX and RX where
		// it looks.
		BluetoothGattService service = new BluetoothGattService(BleConnection.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleConnection.TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleConnection.RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		shadowOf(gatt).addDiscoverableService(service);
		// Allows notification on rx; BleConnection.connect gives up if enabling it fails.
		shadowOf(gatt).allowCharacteristicNotification(rx);
		// The app's callback is wrapped so its writes reach the reader; connection and discovery
		// pass through unchanged, and reader bytes go straight to the app's
		// onCharacteristicChanged.
		BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				// The value is read before the app hears the write finished, since the app may
				// then set its next chunk on the same characteristic.
				byte[] written = characteristic.getValue();
				app.onCharacteristicWrite(g, characteristic, status);
				reader.receive(written);
			}
		});
		reader.setOutput(bytes -> app.onCharacteristicChanged(gatt, rx, bytes));
		// Reports the connection to the app's callback, which then starts service discovery.
		shadowOf(gatt).notifyConnection(bleDevice.getAddress());
	}

	/** What the radio does between two looper passes: scan results, found devices, ACL links. */
	private void radio() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Each scan callback gets one result for the linked device with RSSI -50; a callback
		// registered again after a stop is not answered again, as the set still holds it.
		if (bleDevice != null && adapter.getBluetoothLeScanner() != null) {
			for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
				if (scansAnswered.add(callback)) {
					callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
							new ScanResult(bleDevice, null, -50, SystemClock.elapsedRealtimeNanos()));
				}
			}
		}
		if (classicDevice != null) {
			// ACTION_FOUND is sent once per discovery run and re-armed when discovery stops, so
			// each new discovery finds the device again.
			if (adapter.isDiscovering() && !classicFound) {
				classicFound = true;
				activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classicDevice));
			} else if (!adapter.isDiscovering()) {
				classicFound = false;
			}
			// classicSocket is set whenever classicDevice is, so it can be read here.
			if (classicSocket.isConnected() != aclConnected) {
				aclConnected = !aclConnected;
				activity.sendBroadcast(new Intent(aclConnected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, classicDevice));
				if (!aclConnected) {
					// the app closed the socket: its streams end, as Android's do, and a new
					// socket waits for the next connect
					try {
						shadowOf(classicSocket).getInputStreamFeeder().close();
						classicSocket.getOutputStream().close();
						// After the reset Robolectric hands out a fresh socket, which
						// wireClassicSocket takes and wires before the app reconnects.
						ShadowBluetoothDevice.reset();
						wireClassicSocket();
					} catch (IOException e) {
						throw new java.io.UncheckedIOException(e);
					}
				}
			}
		}
		// Each new connection the app opens gets one pump reading what the app sends out on it.
		UsbDeviceConnection connection = HostUsbManager.lastConnection;
		if (connection != null && connection != usbConnection) {
			usbConnection = connection;
			pump(() -> shadowOf(connection).getOutgoingDataStream());
		}
	}

	// ---- what the system answers

	private void answerPermissions(JSONObject config) throws Exception {
		// Only the most recent request is answered; an earlier unanswered one never gets a result.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) {
			print("permissions none requested");
			return;
		}
		JSONArray granted = config.optJSONArray("granted");
		List<String> grantedNames = new ArrayList<>();
		for (int i = 0; granted != null && i < granted.length(); i++) {
			grantedNames.add(granted.getString(i));
		}
		// Example: requested A and B with granted [A] gives GRANTED, DENIED; A is also granted to
		// the application, so later permission checks agree.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			boolean grant = grantedNames.contains(request.requestedPermissions[i]);
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (grant) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
			}
		}
		// Every listener hears the result with the request's own code.
		for (p6.p_2 listener : permissionListeners) {
			listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
	}

	private void answerUsbPermission(boolean granted) throws Exception {
		UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// A grant first records the permission on the device, so the manager agrees with the extra
		// sent. The app must have asked already, since only requestPermission sets
		// lastPermissionRequest; the request is then sent with the device and the answer as
		// extras.
		if (granted) {
			shadowOf(manager).addOrUpdateUsbDevice(usbDevice, true);
		}
		HostUsbManager.lastPermissionRequest.send(activity, 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	private void printNotifications() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Format is title | text, then | action data type of the content intent when there is
			// one; absent values print as null.
			String line = "notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (notification.contentIntent != null) {
				Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
				line += " | " + intent.getAction() + " " + intent.getData() + " " + intent.getType();
			}
			print(line);
		}
	}

	// ---- values: JSON in as the engine's codec gives them, shown out as JSON with sorted keys

	private static JSONObject json(String text) throws Exception {
		// Empty text counts as an empty object.
		return new JSONObject(text.isEmpty() ? "{}" : text);
	}

	/** Maps as HashMap, lists as ArrayList, whole numbers as Integer. */
	static Object decode(String text) throws Exception {
		// nextValue reads one JSON value of any kind, so arguments may also be a bare string,
		// number or list.
		return convert(new org.json.JSONTokener(text).nextValue());
	}

	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<>();
			for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
				String key = it.next();
				map.put(key, convert(((JSONObject) value).opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(convert(((JSONArray) value).opt(i)));
			}
			return list;
		}
		// A Long within int range becomes Integer, larger ones stay Long; doubles and booleans
		// pass through.
		if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
			return ((Long) value).intValue();
		}
		// JSON null becomes Java null.
		return value == JSONObject.NULL ? null : value;
	}

	static String show(Object value) {
		if (value instanceof Map) {
			StringBuilder text = new StringBuilder("{");
			// Keys are turned into strings and sorted, so output is stable whatever the map's
			// order: {b=1, a="x"} shows as {a: "x", b: 1}.
			for (Map.Entry<?, ?> entry : new TreeMap<>(stringKeys((Map<?, ?>) value)).entrySet()) {
				text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(show(entry.getValue()));
			}
			return text.append("}").toString();
		}
		if (value instanceof List) {
			StringBuilder text = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				text.append(text.length() > 1 ? ", " : "").append(show(item));
			}
			return text.append("]").toString();
		}
		// Strings are quoted to tell them from numbers and booleans; null prints as null.
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}

	private static Map<String, Object> stringKeys(Map<?, ?> map) {
		// Keys with equal string forms end up as one entry.
		Map<String, Object> keys = new HashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			keys.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return keys;
	}
}
