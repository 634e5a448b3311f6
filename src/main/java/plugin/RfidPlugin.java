/*
 * Connects a host app to an RFID reader on Android: named calls arrive in H, which runs reader
 * commands, connect and disconnect on background executors and posts their results on the main
 * looper, while a and e start or stop device surveys and connection listening on event sinks. A
 * survey over BLE, classic Bluetooth or USB serial fills discoveredDevices, and connectDevice then
 * looks the chosen address up in that map to build the one shared reader that runReaderCommand
 * drives. Listeners installed in d keep readerConnected in step with the link. d must run before
 * any connect because it sets context, activity and usbManager, and c must run before inventory
 * commands because it creates asyncCommandHandler.
 */
package plugin;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.caen.VCPSerialPort.VCPSerialPort;
import com.caenrfid.caenrfidapi_plugin.usb.UsbPermissionReceiver;

import g6.a_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import p6.p_2;

import rfid.reader.AirlinkProfile;
import rfid.reader.AntennaStatus;
import rfid.reader.InventorySource;
import rfid.reader.ReaderException;
import rfid.reader.ReaderInfo;
import rfid.reader.ReaderMode;
import rfid.reader.RegulationRegion;
import rfid.reader.RfidReader;
import rfid.reader.TagRecord;

import tagreader.ByteUtils;
import tagreader.TagConfig;
import tagreader.TagOperations;

import bluetooth.AclReceiver;
import bluetooth.AdapterStateListener;
import bluetooth.AdapterStateReceiver;
import bluetooth.BluetoothSurveyThread;
import bluetooth.DeviceFoundReceiver;
import bluetooth.DiscoveryReceiver;
import bluetooth.ScanListener;

import usb.UsbDeviceManager;
import usb.UsbStateListener;
import usb.UsbSurveyThread;

import app.bluetooth.BleScanThread;
import app.bluetooth.ConnectionStateListener;

/**
 * Implements the callbacks used below: H for named calls, a and e for starting and stopping work
 * on an event sink, c and g for channel setup and teardown, d, h and b for activity setup and
 * release, and onRequestPermissionsResult. One instance holds every channel, every receiver and
 * the connected reader.
 */
public class RfidPlugin implements
		a_2,
		p6.k_2.c_2,
		p6.d_2.d_3,
		h6.a_2,
		p_2 {
	/**
	 * Transport chosen by the numeric "type" argument. fromId maps 0 to BLE, 1 to BLUETOOTH and 2
	 * to USB_SERIAL; any other number, negatives included, maps to NETWORK, for which
	 * startListening and stopListening attach and detach nothing.
	 */
	enum ConnectionType {
		BLE,
		BLUETOOTH,
		USB_SERIAL,
		NETWORK;

		public static ConnectionType fromId(int id) {
			switch (id) {
				case 0:
					return BLE;
				case 1:
					return BLUETOOTH;
				case 2:
					return USB_SERIAL;
				default:
					return NETWORK;
			}
		}
	}

	/**
	 * Connection phases, each carrying a label and a number; getCode returns 0 for CONNECTING up
	 * to 3 for DISCONNECTED, in declaration order.
	 */
	public enum ConnectionState {
		CONNECTING("connecting", 0),
		CONNECTED("connected", 1),
		DISCONNECTING("disconnecting", 2),
		DISCONNECTED("disconnected", 3);

		private final String label;
		private final int code;

		ConnectionState(String label, int code) {
			this.label = label;
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Static, so the notification channel is built at most once per process, by the first
	 * SEND_NOTIFICATION on Android 8 (O) or later; on older versions it stays null.
	 */
	private static NotificationChannel notificationChannel;

	private Context context;
	private Activity activity;
	/**
	 * The one reader in use. connectDevice replaces it with a new RfidReader, disconnectDevice and
	 * closeReader set it to null after a clean disconnect, and runReaderCommand refuses every
	 * command while it is null. It is read and written from the executor threads started in H.
	 */
	private RfidReader reader;
	/**
	 * These three receivers take their sink and BLE mode from the survey start methods below and
	 * are registered for their broadcasts in d.
	 */
	private final DeviceFoundReceiver deviceFoundReceiver = new DeviceFoundReceiver();
	private final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver();
	private final AclReceiver aclReceiver = new AclReceiver();
	/**
	 * Added to every BLE reader in connectDevice; the session listener given to it in d sets and
	 * clears readerConnected.
	 */
	private final ConnectionStateListener connectionStateListener = new ConnectionStateListener();
	private final AdapterStateReceiver adapterStateReceiver = new AdapterStateReceiver();
	private final UsbDeviceManager usbDeviceManager = new UsbDeviceManager();
	/**
	 * Holds the type last passed to startListening or stopListening.
	 */
	private ConnectionType connectionType;

	/**
	 * Binary communication exchange channels
	 */
	private p6.k_2 methodChannel, cancelChannel;

	/**
	 * Callback communication exchange channels
	 */
	private p6.d_2 finderChannel;
	/**
	 * One survey thread per transport; each stays null until the first survey of its kind starts.
	 */
	private BluetoothSurveyThread bluetoothSurveyThread;
	private BleScanThread bleSurveyThread;
	private UsbSurveyThread usbSurveyThread;
	/**
	 * This object is handed to both finderChannel and this channel in c, so a and e serve both;
	 * the "action" argument, not the channel, decides between a survey and connection listening.
	 */
	private p6.d_2 connectionStatusChannel;
	/**
	 * Source fetched by the latest GET_SOURCE_SETTINGS or SET_SOURCE_SETTINGS; each of those
	 * clears it first and then works only on the source it fetched.
	 */
	private InventorySource currentSource;
	/**
	 * True while a listener installed in d reports a live link; only those listeners and the
	 * adapter-state listener change it. closeReader and disconnectDevice act only while it is
	 * true.
	 */
	private final AtomicBoolean readerConnected = new AtomicBoolean(false);
	/**
	 * Shared with the cancel channel's CancelOperationHandler and passed to each TagOperations and
	 * TagConfig call, so a running tag operation can be cancelled.
	 */
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
	/**
	 * Given to asyncCommandHandler in c, so inventory is stopped through this signal and not
	 * through cancelRequested.
	 */
	private final InventoryStopSignal cancelSignal = new InventoryStopSignal();
	/**
	 * Keyed by address string. Values are BluetoothDevice objects from the BLE and classic surveys
	 * or VCPSerialPort objects from the USB survey. Each survey start clears it, and connectDevice
	 * casts the entry according to its own type argument, so that type must match the survey that
	 * filled the map.
	 */
	private final HashMap<String, Object> discoveredDevices = new HashMap<>();
	/**
	 * Obtained in d; connectDevice uses it to check and request permission for a USB device.
	 */
	private UsbManager usbManager;
	/**
	 * Registered in d for the USB permission action; connectDevice waits on its permission future
	 * after asking for permission.
	 */
	private final UsbPermissionReceiver usbPermissionReceiver = new UsbPermissionReceiver();
	private p6.d_2 asyncCommandChannel;
	/**
	 * Created in c; START_INVENTORY and STOP_INVENTORY are handed to it, so they need c to have
	 * run.
	 */
	private InventoryRunner asyncCommandHandler;
	/**
	 * One flag object handed to every survey thread. Each survey start resets it to false, and
	 * each stop method sets it while the matching thread is alive.
	 */
	private final AtomicBoolean surveyStopRequested = new AtomicBoolean(false);


	/**
	 * Permissions requested below Android 12 (S). Each name lines up by index with
	 * legacyPermissionResults.
	 */
	private static final String[] legacyPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE

	};

	/**
	 * Stored grant results, one per entry of legacyPermissions at the same index. All start as
	 * denied and are overwritten by onRequestPermissionsResult; being static, they are shared by
	 * every instance.
	 */
	private static final int[] legacyPermissionResults = new int[] {
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
	};

	/**
	 * Permissions requested on Android 12 (S) and later: the six legacy entries followed by the
	 * three Bluetooth runtime permissions introduced in that version.
	 */
	private static final String[] bluetoothPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_ADVERTISE
	};
	/**
	 * Stored results for bluetoothPermissions, index for index, all starting as denied.
	 */
	private static final int[] bluetoothPermissionResults = new int[] {
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
			PackageManager.PERMISSION_DENIED,
	};

	/**
	 * Closes an open connection with a reader.
	 *
	 */
	private void closeReader() {
		// Nothing is sent while readerConnected is false, even when reader is set. A failed
		// disconnect is ignored and leaves reader in place.
		if (readerConnected.get()) {
			try {
				reader.disconnect();
				reader = null;
			} catch (ReaderException ignored) {
			}
		}
	}


	/**
	 * Maps a profile to its constant name by equals checks in a fixed order. It covers 22
	 * profiles, three more than listAirlinkProfiles offers, and gives "UNKNOWN" for anything else,
	 * null included.
	 */
	private String airlinkProfileName(AirlinkProfile profile) {
		if (AirlinkProfile.DSB_ASK_FM0_TX10RX40.equals(profile)) {
			return "DSB_ASK_FM0_TX10RX40";
		} else if (AirlinkProfile.DSB_ASK_FM0_TX40RX40.equals(profile)) {
			return "DSB_ASK_FM0_TX40RX40";
		} else if (AirlinkProfile.DSB_ASK_FM0_TX40RX160.equals(profile)) {
			return "DSB_ASK_FM0_TX40RX160";
		} else if (AirlinkProfile.DSB_ASK_FM0_TX160RX400.equals(profile)) {
			return "DSB_ASK_FM0_TX160RX400";
		} else if (AirlinkProfile.DSB_ASK_M2_TX40RX160.equals(profile)) {
			return "DSB_ASK_M2_TX40RX160";
		} else if (AirlinkProfile.PR_ASK_M4_TX40RX250.equals(profile)) {
			return "PR_ASK_M4_TX40RX250";
		} else if (AirlinkProfile.PR_ASK_M4_TX40RX300.equals(profile)) {
			return "PR_ASK_M4_TX40RX300";
		} else if (AirlinkProfile.PR_ASK_M2_TX40RX250.equals(profile)) {
			return "PR_ASK_M2_TX40RX250";
		} else if (AirlinkProfile.DSB_ASK_M4_TX40RX256.equals(profile)) {
			return "DSB_ASK_M4_TX40RX256";
		} else if (AirlinkProfile.PR_ASK_M4_TX40RX320.equals(profile)) {
			return "PR_ASK_M4_TX40RX320";
		} else if (AirlinkProfile.PR_ASK_FM0_TX40RX640.equals(profile)) {
			return "PR_ASK_FM0_TX40RX640";
		} else if (AirlinkProfile.PR_ASK_M4_TX80RX320.equals(profile)) {
			return "PR_ASK_M4_TX80RX320";
		} else if (AirlinkProfile.PR_ASK_M4_TX40RX256.equals(profile)) {
			return "PR_ASK_M4_TX40RX256";
		} else if (AirlinkProfile.DSB_ASK_M8_TX40RX256.equals(profile)) {
			return "DSB_ASK_M8_TX40RX256";
		} else if (AirlinkProfile.PR_ASK_M2_TX133RX640.equals(profile)) {
			return "PR_ASK_M2_TX133RX640";
		} else if (AirlinkProfile.PR_ASK_M2_TX50RX320.equals(profile)) {
			return "PR_ASK_M2_TX50RX320";
		} else if (AirlinkProfile.PR_ASK_M4_TX50RX320.equals(profile)) {
			return "PR_ASK_M4_TX50RX320";
		} else if (AirlinkProfile.PR_ASK_M4_TX50RX250.equals(profile)) {
			return "PR_ASK_M4_TX50RX250";
		} else if (AirlinkProfile.PR_ASK_M1_TX133RX640.equals(profile)) {
			return "PR_ASK_M1_TX133RX640";
		} else if (AirlinkProfile.PR_ASK_M2_TX66RX320.equals(profile)) {
			return "PR_ASK_M2_TX66RX320";
		} else if (AirlinkProfile.PR_ASK_M8_TX50RX160.equals(profile)) {
			return "PR_ASK_M8_TX50RX160";
		} else if (AirlinkProfile.PR_ASK_M4_TX133RX640.equals(profile)) {
			return "PR_ASK_M4_TX133RX640";
		}

		return "UNKNOWN";
	}

	/**
	 * Reverse of airlinkProfileName for 21 names; any other string, null included, falls through
	 * to PR_ASK_M4_TX133RX640, so an unknown name in SET_READER_SETTINGS selects that profile
	 * instead of failing.
	 */
	private AirlinkProfile parseAirlinkProfile(String name) {
		if ("DSB_ASK_FM0_TX10RX40".equals(name)) {
			return AirlinkProfile.DSB_ASK_FM0_TX10RX40;
		} else if ("DSB_ASK_FM0_TX40RX40".equals(name)) {
			return AirlinkProfile.DSB_ASK_FM0_TX40RX40;
		} else if ("DSB_ASK_FM0_TX40RX160".equals(name)) {
			return AirlinkProfile.DSB_ASK_FM0_TX40RX160;
		} else if ("DSB_ASK_FM0_TX160RX400".equals(name)) {
			return AirlinkProfile.DSB_ASK_FM0_TX160RX400;
		} else if ("DSB_ASK_M2_TX40RX160".equals(name)) {
			return AirlinkProfile.DSB_ASK_M2_TX40RX160;
		} else if ("PR_ASK_M4_TX40RX250".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX40RX250;
		} else if ("PR_ASK_M4_TX40RX300".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX40RX300;
		} else if ("PR_ASK_M2_TX40RX250".equals(name)) {
			return AirlinkProfile.PR_ASK_M2_TX40RX250;
		} else if ("DSB_ASK_M4_TX40RX256".equals(name)) {
			return AirlinkProfile.DSB_ASK_M4_TX40RX256;
		} else if ("PR_ASK_M4_TX40RX320".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX40RX320;
		} else if ("PR_ASK_FM0_TX40RX640".equals(name)) {
			return AirlinkProfile.PR_ASK_FM0_TX40RX640;
		} else if ("PR_ASK_M4_TX80RX320".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX80RX320;
		} else if ("PR_ASK_M4_TX40RX256".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX40RX256;
		} else if ("DSB_ASK_M8_TX40RX256".equals(name)) {
			return AirlinkProfile.DSB_ASK_M8_TX40RX256;
		} else if ("PR_ASK_M2_TX133RX640".equals(name)) {
			return AirlinkProfile.PR_ASK_M2_TX133RX640;
		} else if ("PR_ASK_M2_TX50RX320".equals(name)) {
			return AirlinkProfile.PR_ASK_M2_TX50RX320;
		} else if ("PR_ASK_M4_TX50RX320".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX50RX320;
		} else if ("PR_ASK_M4_TX50RX250".equals(name)) {
			return AirlinkProfile.PR_ASK_M4_TX50RX250;
		} else if ("PR_ASK_M1_TX133RX640".equals(name)) {
			return AirlinkProfile.PR_ASK_M1_TX133RX640;
		} else if ("PR_ASK_M2_TX66RX320".equals(name)) {
			return AirlinkProfile.PR_ASK_M2_TX66RX320;
		} else if ("PR_ASK_M8_TX50RX160".equals(name)) {
			return AirlinkProfile.PR_ASK_M8_TX50RX160;
		}

		return AirlinkProfile.PR_ASK_M4_TX133RX640;
	}

	/**
	 * Lists the selectable airlink profiles.
	 *
	 * @return a list with the selectable airlink profiles
	 */
	private List<String> listAirlinkProfiles() {
		// The caller receives the profiles in this order. DSB_ASK_FM0_TX10RX40,
		// DSB_ASK_FM0_TX40RX40 and DSB_ASK_FM0_TX40RX160 are left out here, though
		// airlinkProfileName and parseAirlinkProfile handle them.
		List<String> profiles = new ArrayList<>();

		profiles.add("DSB_ASK_FM0_TX160RX400");
		profiles.add("DSB_ASK_M2_TX40RX160");
		profiles.add("PR_ASK_M4_TX40RX250");
		profiles.add("PR_ASK_M4_TX40RX300");
		profiles.add("PR_ASK_M2_TX40RX250");
		profiles.add("DSB_ASK_M4_TX40RX256");
		profiles.add("PR_ASK_M4_TX40RX320");
		profiles.add("PR_ASK_FM0_TX40RX640");
		profiles.add("PR_ASK_M4_TX80RX320");
		profiles.add("PR_ASK_M4_TX40RX256");
		profiles.add("DSB_ASK_M8_TX40RX256");
		profiles.add("PR_ASK_M2_TX133RX640");
		profiles.add("PR_ASK_M2_TX50RX320");
		profiles.add("PR_ASK_M4_TX50RX320");
		profiles.add("PR_ASK_M4_TX50RX250");
		profiles.add("PR_ASK_M1_TX133RX640");
		profiles.add("PR_ASK_M2_TX66RX320");
		profiles.add("PR_ASK_M8_TX50RX160");
		profiles.add("PR_ASK_M4_TX133RX640");

		return profiles;
	}


	/**
	 * Builds the lock mask for the given memory bank and lock action.
	 */
	private int lockMask(int auxMemBank, int action) {
		int op = -1;
		// Actions 0 to 3 pass through unchanged as the two-bit action value.
		switch (action) {
			case 0:
				op = 0x0;
				break;
			case 1:
				op = 0x1;
				break;
			case 2:
				op = 0x2;
				break;
			case 3:
				op = 0x3;
				break;
			default:
				break;
		}

		// Each bank owns a two-bit mask field and a two-bit action field ten bits below it, and
		// the shift binds tighter than the or. Example: bank 2 with action 1 gives 0x0C000 | (1 <<
		// 4) = 0x0C010; bank 0 with action 3 gives 0xC0000 | 0x300 = 0xC0300. Banks outside 0 to 4
		// give -1.
		switch (auxMemBank) {
			case 0:
				return 0xC0000 | op << 8;
			case 1:
				return 0x30000 | op << 6;
			case 2:
				return 0x0C000 | op << 4;
			case 3:
				return 0x03000 | op << 2;
			case 4:
				return 0x00C00 | op;
		}

		return -1;
	}


	/**
	 * Lists all the regulations.
	 *
	 * @return a list with all the regulations
	 */
	private List<String> listRegulationNames() {
		// Returns the 21 names that parseRegulation and regulationName handle, in this order.
		List<String> regulations = new ArrayList<>();

		regulations.add("ETSI_302208");
		regulations.add("ETSI_300220");
		regulations.add("FCC_US");
		regulations.add("MALAYSIA");
		regulations.add("JAPAN");
		regulations.add("KOREA");
		regulations.add("AUSTRALIA");
		regulations.add("CHINA");
		regulations.add("TAIWAN");
		regulations.add("SINGAPORE");
		regulations.add("BRAZIL");
		regulations.add("JAPAN_STD_T106");
		regulations.add("JAPAN_STD_T107");
		regulations.add("PERU");
		regulations.add("SOUTH_AFRICA");
		regulations.add("CHILE");
		regulations.add("JAPAN_STD_T106_L");
		regulations.add("HONG_KONG");
		regulations.add("INDONESIA");
		regulations.add("ISRAEL");
		regulations.add("RUSSIA");

		return regulations;
	}

	/**
	 * Extracts the regulation name from a region enumeration.
	 *
	 * @param region the region
	 * @return the regulation name
	 */
	private String regulationName(RegulationRegion region) {
		// Compares getValue() numbers rather than object identity, so any region carrying the same
		// value gets the same name; a value matching none of the 21 gives "UNKNOWN".
		if (RegulationRegion.ETSI_302208.getValue() == region.getValue()) {
			return "ETSI_302208";
		} else if (RegulationRegion.ETSI_300220.getValue() == region.getValue()) {
			return "ETSI_300220";
		} else if (RegulationRegion.FCC_US.getValue() == region.getValue()) {
			return "FCC_US";
		} else if (RegulationRegion.MALAYSIA.getValue() == region.getValue()) {
			return "MALAYSIA";
		} else if (RegulationRegion.JAPAN.getValue() == region.getValue()) {
			return "JAPAN";
		} else if (RegulationRegion.KOREA.getValue() == region.getValue()) {
			return "KOREA";
		} else if (RegulationRegion.AUSTRALIA.getValue() == region.getValue()) {
			return "AUSTRALIA";
		} else if (RegulationRegion.CHINA.getValue() == region.getValue()) {
			return "CHINA";
		} else if (RegulationRegion.TAIWAN.getValue() == region.getValue()) {
			return "TAIWAN";
		} else if (RegulationRegion.SINGAPORE.getValue() == region.getValue()) {
			return "SINGAPORE";
		} else if (RegulationRegion.BRAZIL.getValue() == region.getValue()) {
			return "BRAZIL";
		} else if (RegulationRegion.JAPAN_STD_T106.getValue() == region.getValue()) {
			return "JAPAN_STD_T106";
		} else if (RegulationRegion.JAPAN_STD_T107.getValue() == region.getValue()) {
			return "JAPAN_STD_T107";
		} else if (RegulationRegion.PERU.getValue() == region.getValue()) {
			return "PERU";
		} else if (RegulationRegion.SOUTH_AFRICA.getValue() == region.getValue()) {
			return "SOUTH_AFRICA";
		} else if (RegulationRegion.CHILE.getValue() == region.getValue()) {
			return "CHILE";
		} else if (RegulationRegion.JAPAN_STD_T106_L.getValue() == region.getValue()) {
			return "JAPAN_STD_T106_L";
		} else if (RegulationRegion.HONG_KONG.getValue() == region.getValue()) {
			return "HONG_KONG";
		} else if (RegulationRegion.INDONESIA.getValue() == region.getValue()) {
			return "INDONESIA";
		} else if (RegulationRegion.ISRAEL.getValue() == region.getValue()) {
			return "ISRAEL";
		} else if (RegulationRegion.RUSSIA.getValue() == region.getValue()) {
			return "RUSSIA";
		} else {
			return "UNKNOWN";
		}
	}

	/**
	 * Any name not listed, null included, falls through to RUSSIA, so SET_READER_SETTINGS never
	 * rejects a region name.
	 */
	private RegulationRegion parseRegulation(String name) {
		if ("ETSI_302208".equals(name)) {
			return RegulationRegion.ETSI_302208;
		} else if ("ETSI_300220".equals(name)) {
			return RegulationRegion.ETSI_300220;
		} else if ("FCC_US".equals(name)) {
			return RegulationRegion.FCC_US;
		} else if ("MALAYSIA".equals(name)) {
			return RegulationRegion.MALAYSIA;
		} else if ("JAPAN".equals(name)) {
			return RegulationRegion.JAPAN;
		} else if ("KOREA".equals(name)) {
			return RegulationRegion.KOREA;
		} else if ("AUSTRALIA".equals(name)) {
			return RegulationRegion.AUSTRALIA;
		} else if ("CHINA".equals(name)) {
			return RegulationRegion.CHINA;
		} else if ("TAIWAN".equals(name)) {
			return RegulationRegion.TAIWAN;
		} else if ("SINGAPORE".equals(name)) {
			return RegulationRegion.SINGAPORE;
		} else if ("BRAZIL".equals(name)) {
			return RegulationRegion.BRAZIL;
		} else if ("JAPAN_STD_T106".equals(name)) {
			return RegulationRegion.JAPAN_STD_T106;
		} else if ("JAPAN_STD_T107".equals(name)) {
			return RegulationRegion.JAPAN_STD_T107;
		} else if ("PERU".equals(name)) {
			return RegulationRegion.PERU;
		} else if ("SOUTH_AFRICA".equals(name)) {
			return RegulationRegion.SOUTH_AFRICA;
		} else if ("CHILE".equals(name)) {
			return RegulationRegion.CHILE;
		} else if ("JAPAN_STD_T106_L".equals(name)) {
			return RegulationRegion.JAPAN_STD_T106_L;
		} else if ("HONG_KONG".equals(name)) {
			return RegulationRegion.HONG_KONG;
		} else if ("INDONESIA".equals(name)) {
			return RegulationRegion.INDONESIA;
		} else if ("ISRAEL".equals(name)) {
			return RegulationRegion.ISRAEL;
		} else {
			return RegulationRegion.RUSSIA;
		}
	}

	/**
	 * Gets the correct memory bank.
	 *
	 * @param code the code related to the memory bank
	 * @return the correct memory bank
	 */
	private TagRecord.MemoryBank toMemoryBank(int code) {
		// Codes 0, 1 and 2 give RESERVED, EPC and TID; every other value, negatives included,
		// gives USER.
		switch (code) {
			case 0:
				return TagRecord.MemoryBank.RESERVED;
			case 1:
				return TagRecord.MemoryBank.EPC;
			case 2:
				return TagRecord.MemoryBank.TID;
			default:
				return TagRecord.MemoryBank.USER;
		}
	}

	private static void doNothing() {
	}

	/**
	 * Routes the sink to the listener for the transport: BLE to connectionStateListener, classic
	 * Bluetooth to aclReceiver, USB serial to usbDeviceManager. NETWORK and unknown types record
	 * the type but attach nothing.
	 */
	private void startListening(int type, p6.d_2.b_2 sink) {
		connectionType = ConnectionType.fromId(type);
		switch (connectionType) {
			case BLE: {
				connectionStateListener.setCallback(null, sink);
				break;
			}
			case BLUETOOTH: {
				aclReceiver.listen(null, sink);
				break;
			}
			case USB_SERIAL: {
				usbDeviceManager.listen(sink);
				break;
			}
			case NETWORK:
			default: {
				break;
			}
		}
	}

	/**
	 * Mirror of startListening: records the type and detaches the same listener that
	 * startListening attached for it.
	 */
	private void stopListening(int type) {
		connectionType = ConnectionType.fromId(type);
		switch (connectionType) {
			case BLE: {
				connectionStateListener.clearCallback(type);
				break;
			}
			case BLUETOOTH: {
				aclReceiver.stop(type);
				break;
			}
			case USB_SERIAL: {
				usbDeviceManager.stop(type);
				break;
			}
			case NETWORK:
			default: {
				break;
			}
		}
	}


	/**
	 * Picks the error by substring of getMessage in this order, so a message holding both
	 * "Communication" and "Invalid" gives RFID_COMM_ERROR and one holding neither gives
	 * RFID_INVALID_CMD. The error is posted to the main looper with the exception itself as
	 * details.
	 */
	private static void sendRfidError(ReaderException exception, p6.k_2.d_2 result) {
		final ErrorCode errorCode;
		String message = exception.getMessage();

		if (message.contains("Communication")) {
			errorCode = ErrorCode.RFID_COMM_ERROR;
		} else if (message.contains("Invalid")) {
			errorCode = ErrorCode.RFID_INVALID_PARAM;
		} else {
			errorCode = ErrorCode.RFID_INVALID_CMD;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				result.b(errorCode.getCode(), errorCode.getMessage(), exception);
			}
		});
	}

	/**
	 * Acts only while the BLE thread is alive: the shared flag is set, then stopScan is called on
	 * that thread.
	 */
	private void stopBleSurvey() {
		if (bleSurveyThread.isAlive()) {
			surveyStopRequested.set(true);
			bleSurveyThread.stopScan();
		}
	}

	/**
	 * Only sets the shared flag that the classic survey thread was given, and only while that
	 * thread is alive.
	 */
	private void stopBluetoothSurvey() {
		if (bluetoothSurveyThread.isAlive()) {
			surveyStopRequested.set(true);
		}
	}
	/**
	 * Only sets the shared flag that the USB survey thread was given, and only while that thread
	 * is alive.
	 */
	private void stopUsbSurvey() {
		if (usbSurveyThread.isAlive()) {
			surveyStopRequested.set(true);
		}
	}


	/**
	 * Each entry is true only while every permission up to it has been granted.
	 */
	private HashMap<String, Boolean> getPermissionStatus() {
		// The list used depends on the running SDK level, matching the list H requested. Example:
		// with results granted, granted, denied for the first three entries, the map holds true,
		// true, false, and every later entry is false whatever its own result.
		HashMap<String, Boolean> permissionStatus = new HashMap<>();

		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			for (int i = 0; i < bluetoothPermissions.length; i++) {
				granted = granted && bluetoothPermissionResults[i] == PackageManager.PERMISSION_GRANTED;
				permissionStatus.put(bluetoothPermissions[i], granted);
			}
		} else {
			for (int i = 0; i < legacyPermissions.length; i++) {
				granted = granted && legacyPermissionResults[i] == PackageManager.PERMISSION_GRANTED;
				permissionStatus.put(legacyPermissions[i], granted);
			}
		}

		return permissionStatus;
	}

	/**
	 * Acts only while readerConnected is true, else replies NULL_ERROR. Type 2 marks
	 * usbDeviceManager disconnected on the main thread before the reply; every other type replies
	 * 0. "type" and "handle" are unboxed, so both must be present.
	 */
	private void disconnectDevice(p6.j_2 call, p6.k_2.d_2 result) {
		Map<String, Object> arguments = (HashMap<String, Object>)call.b;
		int type = (int)arguments.get("type");
		int handle = (int)arguments.get("handle");

		if (readerConnected.get()) {
			try {
				// readerConnected is not changed here; only the listeners installed in d change
				// it. On a failed disconnect reader stays set and DEVICE_DISCONNECTION_ERROR is
				// posted.
				reader.disconnect();
				reader = null;
				switch (type) {
					default:
					case 0:
					case 1:
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								result.a(0);
							}
						});
						break;
					case 2:
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								usbDeviceManager.markDisconnected();
								result.a(0);
							}
						});
						break;
				}
			} catch (ReaderException exception) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ErrorCode errorCode = ErrorCode.DEVICE_DISCONNECTION_ERROR;
						result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
					}
				});
			}
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ErrorCode errorCode = ErrorCode.NULL_ERROR;
					result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
				}
			});
		}
	}

	private void startBleSurvey(p6.d_2.b_2 sink, int time) {
		// Only one BLE survey at a time: a live thread makes the call post DEVICE_SURVEY_RUNNING
		// to the sink and return without touching the flag or the map.
		if (bleSurveyThread != null && bleSurveyThread.isAlive()) {
			ErrorCode errorCode = ErrorCode.DEVICE_SURVEY_RUNNING;
			sink.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
			return;
		}
		// The flag is reset before the thread starts so a stop left over from an earlier survey
		// does not end this one at once, and the map is cleared so connectDevice sees only devices
		// from this survey.
		surveyStopRequested.set(false);
		discoveredDevices.clear();
		// Puts the three receivers in BLE mode; startBluetoothSurvey sets them back to false.
		deviceFoundReceiver.setBleSurveyRunning(true);
		discoveryReceiver.setBleSurveyRunning(true);
		adapterStateReceiver.setBleSurveyRunning(true);
		// The scan thread receives the sink, the shared stop flag, the duration, a main-looper
		// handler, the context and the shared map it fills.
		bleSurveyThread = new BleScanThread(sink, surveyStopRequested, time, new Handler(Looper.getMainLooper()), context, discoveredDevices);
		bleSurveyThread.start();
	}

	/**
	 * Same single-survey rule as BLE. The receivers get the sink and the shared map here and report
	 * what the classic survey finds.
	 */
	private void startBluetoothSurvey(p6.d_2.b_2 sink, int time) {
		if (bluetoothSurveyThread != null && bluetoothSurveyThread.isAlive()) {
			ErrorCode errorCode = ErrorCode.DEVICE_SURVEY_RUNNING;
			sink.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
			return;
		}
		surveyStopRequested.set(false);
		discoveredDevices.clear();
		deviceFoundReceiver.setSink(sink);
		deviceFoundReceiver.setDiscoveredDevices(discoveredDevices);
		deviceFoundReceiver.setBleSurveyRunning(false);
		discoveryReceiver.setSink(sink);
		discoveryReceiver.setBleSurveyRunning(false);
		adapterStateReceiver.setSink(sink);
		adapterStateReceiver.setBleSurveyRunning(false);
		// The classic thread receives discoveryReceiver but not the map; devices reach the map
		// through deviceFoundReceiver, which was given both sink and map above.
		bluetoothSurveyThread = new BluetoothSurveyThread(time, surveyStopRequested, discoveryReceiver, new Handler(Looper.getMainLooper()), context);
		bluetoothSurveyThread.start();
	}

	/**
	 * Same single-survey rule as BLE. The USB thread receives the sink and the shared map
	 * directly, with no receivers involved.
	 */
	private void startUsbSurvey(p6.d_2.b_2 sink, int time) {
		if (usbSurveyThread != null && usbSurveyThread.isAlive()) {
			ErrorCode errorCode = ErrorCode.DEVICE_SURVEY_RUNNING;
			sink.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
			return;
		}
		surveyStopRequested.set(false);
		discoveredDevices.clear();
		usbSurveyThread = new UsbSurveyThread(time, surveyStopRequested, sink, context, new Handler(Looper.getMainLooper()), discoveredDevices);
		usbSurveyThread.start();
	}

	private void connectDevice(p6.j_2 call, p6.k_2.d_2 result) {
		// All six arguments are cast or unboxed up front, so "type", "baudRate", "dataBits",
		// "parity" and "stopBits" must be present as ints even for Bluetooth, whose branches use
		// only the address.
		Map<String, Object> arguments = (HashMap<String, Object>)call.b;
		int type = (int)arguments.get("type");
		String address = (String)arguments.get("address");
		int baudRate = (int)arguments.get("baudRate");
		int dataBits = (int)arguments.get("dataBits");
		int parity = (int)arguments.get("parity");
		int stopBits = (int)arguments.get("stopBits");

		// An empty map means no device has been found since the map was last cleared, so
		// DEVICE_NOT_FOUND is posted before the address is looked up.
		if (discoveredDevices.isEmpty()) {
			new Handler(Looper.getMainLooper()).post(() -> {
				ErrorCode errorCode = ErrorCode.DEVICE_NOT_FOUND;
				result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
			});
		} else {
			if (discoveredDevices.containsKey(address)) {

				switch (type) {
					case 0:
						BluetoothDevice bleDevice = (BluetoothDevice)discoveredDevices.get(address);
						// A fresh reader is built for each BLE connect, and
						// connectionStateListener is attached to it before connect so the
						// connection events reach readerConnected.
						reader = new RfidReader();
						// Removing before adding keeps connectionStateListener registered at most once on
						// this reader.
						reader.removeConnectionListener(connectionStateListener);
						reader.addConnectionListener(connectionStateListener);
						try{
							reader.connect(context, bleDevice);
							// Every transport calls abortInventory right after connect and posts 1
							// only when both succeed; a failure in either gives
							// DEVICE_CONNECTION_ERROR.
							reader.abortInventory(2000L);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									result.a(1);
								}
							});
						} catch (ReaderException e) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									ErrorCode errorCode = ErrorCode.DEVICE_CONNECTION_ERROR;
									result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
								}
							});
						}
						break;
					case 1:
						BluetoothDevice classicDevice = (BluetoothDevice)discoveredDevices.get(address);
						final UUID appUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
						BluetoothSocket socket = null;
						int counter = 0;

						// Up to three connection attempts over a serial port profile socket
						do {
							BluetoothSocket tmp = null;

							try {
								// A new socket and a new reader are made on every attempt; a
								// successful attempt posts 1 and the break leaves the loop at
								// once.
								tmp = classicDevice.createRfcommSocketToServiceRecord(appUuid);
								reader = new RfidReader();
								reader.connect(tmp);
								reader.abortInventory(2000L);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										result.a(1);
									}
								});
								break;
							} catch (IOException | ReaderException e1) {
								socket = tmp;
							}

							// A socket that was created is closed; a failed close jumps to the loop
							// condition without counting. Every other failed attempt counts, one
							// whose socket could not be created too, and the error reply is posted
							// once, when the counter reaches 3.
							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e1) {
									continue;
								}
							}
							++counter;
							if (counter == 3) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										ErrorCode errorCode = ErrorCode.DEVICE_CONNECTION_ERROR;
										result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
									}
								});
							}

						} while (counter < 3);

						break;
					case 2:
						// The entry for a USB address is the VCPSerialPort stored by the USB
						// survey.
						VCPSerialPort device = (VCPSerialPort)discoveredDevices.get(address);
						try {
							// This action must equal the one usbPermissionReceiver is registered
							// for in d, or the permission outcome never reaches that receiver.
							String action = "com.caenrfid.caenrfidapi_plugin.usb.USB_PERMISSION";
							int flags;
							// Android 12 (S) and later require a mutability flag on every
							// PendingIntent, so FLAG_IMMUTABLE is added there.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
							} else {
								flags = PendingIntent.FLAG_UPDATE_CURRENT;
							}

							reader = new RfidReader();
							PendingIntent usbPermissionIntent = null;
							try {
								usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
									new Intent(action), flags);
							} catch (RuntimeException re) {
								System.out.println(re.getMessage());
							}

							// Without permission, the request is made and the wait moves to a
							// separate executor, so connectDevice returns at once and the outcome
							// is posted later from that thread.
							if (!usbManager.hasPermission(device.getDriverDevice())) {
								usbManager.requestPermission(device.getDriverDevice(), usbPermissionIntent);
								ExecutorService executorService = Executors.newSingleThreadExecutor();
								executorService.submit(new Callable<Void>() {
									@Override
									public Void call() {
										try {
											// Blocks until usbPermissionReceiver completes the
											// future, then checks permission again directly on
											// usbManager; a refusal throws a ReaderException with
											// "USB" as its reason.
											usbPermissionReceiver.getPermissionFuture().get();
											if (!usbManager.hasPermission(device.getDriverDevice())) {
												throw new ReaderException("USB");
											}
											reader.connect(device, baudRate, dataBits, stopBits, parity);
											reader.abortInventory(2000L);
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													usbDeviceManager.markConnected();
													usbDeviceManager.setDiscoveredDevices(discoveredDevices);
													result.a(1);
												}
											});
										} catch (ReaderException readerException) {
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													// The "USB" reason tells a refused permission apart
													// from a connection failure; both paths clear reader
													// afterwards.
													if (readerException.getReason().contains("USB")) {
														ErrorCode errorCode = ErrorCode.PERMISSION_USB_DENIED;
														result.b(errorCode.code, errorCode.getMessage(), errorCode.getDetails());
													} else {
														ErrorCode errorCode = ErrorCode.DEVICE_CONNECTION_ERROR;
														result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
													}
													reader = null;
												}
											});
										} catch (InterruptedException | ExecutionException e) {
											// An interrupted or failed wait gives APP_SYNC_ERROR
											// and clears reader.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													ErrorCode errorCode = ErrorCode.APP_SYNC_ERROR;
													result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
													reader = null;
												}
											});
										}
										return null;
									}
								});
								// shutdown lets the executor's single thread end once the
								// submitted task finishes.
								executorService.shutdown();

							} else {
								// With permission already held, the connection is made right here
								// on the connect executor's thread.
								reader.connect(device);
								reader.abortInventory(2000L);

								// usbDeviceManager is marked connected and given the map on the
								// main thread before 1 is posted, as on the permission path.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										usbDeviceManager.markConnected();
										usbDeviceManager.setDiscoveredDevices(discoveredDevices);
										result.a(1);
									}
								});
							}
						} catch (ReaderException readerException) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									ErrorCode errorCode = ErrorCode.DEVICE_CONNECTION_ERROR;
									result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
								}
							});
						}
						break;
					default:
						break;
				}
			} else {
				new Handler(Looper.getMainLooper()).post(() -> {
					ErrorCode errorCode = ErrorCode.DEVICE_NOT_FOUND;
					result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getMessage());
				});
			}
		}
	}

	private void runReaderCommand(p6.j_2 call, p6.k_2.d_2 result) {
		// The command is looked up from call.a; H only routes names for which
		// ReaderCommand.isReaderCommand is true.
		ReaderCommand command = ReaderCommand.fromName(call.a);

		// Gated on reader rather than readerConnected, so every command below, SEND_NOTIFICATION
		// and the two name lists included, needs a reader left by connectDevice.
		if (reader == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ErrorCode errorCode = ErrorCode.NULL_ERROR;
					result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
				}
			});
		} else {
			switch (command) {
				case READER_INFO: {
					// Any failure while collecting the four fields goes through sendRfidError, and
					// no partial map is posted.
					final HashMap<String, String> deviceInfo = new HashMap<>();
					try {
						ReaderInfo info = reader.getReaderInfo();
						deviceInfo.put("model", info.getModel());
						deviceInfo.put("serial", info.getSerial());
						deviceInfo.put("fw", reader.getFirmwareVersion().getRelease());
						deviceInfo.put("regulation", regulationName(reader.getRegion()));
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						break;
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(deviceInfo);
						}
					});
					break;
				}
				case START_INVENTORY: {
					// Inventory runs through asyncCommandHandler with the raw argument map. Only
					// failures are posted to result here; an IllegalStateException gives
					// RFID_INVALID_CMD with its message as details.
					HashMap<String, Object> params = (HashMap<String, Object>)call.b;
					try {
						asyncCommandHandler.startInventory(reader, params);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
					} catch (IllegalStateException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								ErrorCode errorCode = ErrorCode.RFID_INVALID_CMD;
								result.b(errorCode.getCode(), errorCode.getMessage(), e.getMessage());
							}
						});
					}
					break;
				}
				case STOP_INVENTORY: {
					asyncCommandHandler.stopInventory();
					// The posted value is the string "true", not a Boolean.
					new Handler(Looper.getMainLooper()).post(() -> result.a("true"));
					break;
				}
				case GET_AIRLINK_PROFILES: {
					final List<String> airlinkProfiles = listAirlinkProfiles();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(airlinkProfiles);
						}
					});
					break;
				}
				case GET_RFREGULATIONS: {
					final List<String> regulations = listRegulationNames();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(regulations);
						}
					});
					break;
				}
				case ANTENNA_STATUS: {
					final List<Integer> antennaStatuses = new ArrayList<>();
					// Antennas are named "Ant0" to "Ant3". Each gets 0 for good, 1 for poor, 2 for
					// any other status, or 3 when the query fails for a reason other than
					// communication; a communication failure is the only reply.
					for (int i = 0; i < 4; i++) {
						try {
							AntennaStatus antStatus = reader.getLinkState("Ant" + i);
							int status = 0;
							if (antStatus == AntennaStatus.GOOD) {
								status = 0;
							} else if (antStatus == AntennaStatus.POOR) {
								status = 1;
							} else {
								status = 2;
							}
							antennaStatuses.add(status);
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							} else {
								antennaStatuses.add(3);
							}
						} catch (IllegalStateException e) {
							// An IllegalStateException adds nothing for that antenna, so the list
							// can hold fewer than four entries and positions then no longer match
							// antenna numbers.
							new Handler(Looper.getMainLooper()).post(() -> doNothing());
						}
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(antennaStatuses);
						}
					});
					break;
				}
				case GET_READER_SETTINGS: {
					HashMap<String, Object> params = (HashMap<String, Object>)call.b;
					final HashMap<String, Object> values = new HashMap<>();

					try {
						// Only keys present and set to true are read. All three share one try, so
						// a non-communication failure skips the keys after it and the partial map
						// is still posted; SET_READER_SETTINGS handles each key on its own
						// instead.
						if (params.containsKey("power") && (boolean)params.get("power")) {
							values.put("power", reader.getPower());
						}
						if (params.containsKey("airlink") && (boolean)params.get("airlink")) {
							values.put("airlink", airlinkProfileName(reader.getProtocolId()));
						}
						if (params.containsKey("regulation") && (boolean)params.get("regulation")) {
							values.put("regulation", regulationName(reader.getRegion()));
						}
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
							return;
						}
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(values);
						}
					});

					break;
				}
				case SET_READER_SETTINGS: {
					HashMap<String, Object> params = (HashMap<String, Object>)call.b;
					final HashMap<String, Object> values = new HashMap<>();

					// For each present key, a null value only reads the current setting back. A
					// non-communication failure reports that key as null. Keys are handled
					// independently, so one such failure does not skip the rest; a communication
					// failure is the only reply.
					if (params.containsKey("power")) {
						// Example: {"power": null, "regulation": "FCC_US"} reads power back, sets
						// and then reads back the region, and leaves "airlink" out of the reply
						// because that key is absent.
						try {
							if (params.get("power") != null) {
								reader.setPowerLevel((int)params.get("power"));
							}
							values.put("power", reader.getPower());
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							} else {
								values.put("power", null);
							}
						}
					}

					if (params.containsKey("airlink")) {
						try {
							if (params.get("airlink") != null) {
								// Unknown profile names become PR_ASK_M4_TX133RX640 through
								// parseAirlinkProfile.
								reader.setProtocolId(parseAirlinkProfile((String)params.get("airlink")));
							}
							values.put("airlink", airlinkProfileName(reader.getProtocolId()));
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							} else {
								values.put("airlink", null);
							}
						}
					}
					if (params.containsKey("regulation")) {
						try {
							if (params.get("regulation") != null) {
								// Unknown region names become RUSSIA through parseRegulation.
								reader.setRegion(parseRegulation((String)params.get("regulation")));
							}
							values.put("regulation", regulationName(reader.getRegion()));
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							} else {
								values.put("regulation", null);
							}
						}
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(values);
						}
					});
					break;
				}
				case GET_SOURCE_SETTINGS: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;
					// Source names are "Source_" plus the index, so index 1 asks for "Source_1";
					// every source and tag command below names sources this way.
					int sourceIndex = (int)arguments.get("index");
					final HashMap<String, Object> sourceInfo = new HashMap<>();

					// Cleared first, so a source that cannot be had is not stood in for by the last one.
					currentSource = null;
					try {
						currentSource = reader.getSource("Source_" + sourceIndex);
						sourceInfo.put("q", currentSource.getQ());
						sourceInfo.put("session", currentSource.getSession().getValue());
						sourceInfo.put("selected", currentSource.getSelected().getValue());
						sourceInfo.put("target", currentSource.getTarget().getValue());
						sourceInfo.put("readCycle", currentSource.getReadCycle());
					} catch (ReaderException readerException) {
						// Once getSource has succeeded, a non-communication failure keeps whatever
						// fields were already put and carries on to the antennas.
						if (readerException.getReason().contains("Communication") || currentSource == null) {
							sendRfidError(readerException, result);
							return;
						}
					}

					// Collects the numbers 0 to 3 of antennas "Ant0" to "Ant3" that belong to the
					// source; a non-communication failure only prints a line and skips that
					// antenna.
					List<Integer> antennaIds = new ArrayList<>();
					for (int i = 0; i < 4; i++) {
						try {
							if (currentSource.hasAntenna("Ant" + i)) {
								antennaIds.add(i);
							}
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							} else {
								System.err.println("No antenna can be detected");
							}
						}
					}

					sourceInfo.put("antenna", antennaIds);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(sourceInfo);
						}
					});
					break;
				}
				case SET_SOURCE_SETTINGS: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("index");
					final HashMap<String, Object> sourceInfo = new HashMap<>();

					currentSource = null;
					try {
						currentSource = reader.getSource("Source_" + sourceIndex);

						// Each setter runs only for a present, non-null key, in the order q,
						// session, selected, target, readCycle; a non-communication failure skips
						// the setters after it but not the antenna step.
						if (arguments.containsKey("q") && arguments.get("q") != null) {
							currentSource.setQ((int)arguments.get("q"));
						}
						if (arguments.containsKey("session") && arguments.get("session") != null) {
							int sessionValue = (int)arguments.get("session");
							ReaderMode sessionCode = ReaderMode.SESSION_S0;


							// Values 0 to 2 select S0 to S2, and any other value selects S3.
							switch (sessionValue) {
								case 0:
									sessionCode = ReaderMode.SESSION_S0;
									break;
								case 1:
									sessionCode = ReaderMode.SESSION_S1;
									break;
								case 2:
									sessionCode = ReaderMode.SESSION_S2;
									break;
								default:
									sessionCode = ReaderMode.SESSION_S3;
									break;
							}

							currentSource.setSession(sessionCode);
						}
						if (arguments.containsKey("selected") && arguments.get("selected") != null) {
							int selectedValue = (int)arguments.get("selected");
							ReaderMode selectedCode = ReaderMode.SELECTED_ALL;

							// 0 selects SELECTED_ALL and 3 SELECTED_SL; every other value, 1 and 2
							// included, selects SELECTED_NOT_SL.
							switch (selectedValue) {
								case 0:
									selectedCode = ReaderMode.SELECTED_ALL;
									break;
								case 3:
									selectedCode = ReaderMode.SELECTED_SL;
									break;
								default:
									selectedCode = ReaderMode.SELECTED_NOT_SL;
									break;
							}

							currentSource.setSelected(selectedCode);
						}
						if (arguments.containsKey("target") && arguments.get("target") != null) {
							// 0 selects TARGET_A and any other value TARGET_B.
							if ((int)arguments.get("target") == 0) {
								currentSource.setTarget(ReaderMode.TARGET_A);
							} else {
								currentSource.setTarget(ReaderMode.TARGET_B);
							}
						}
						if (arguments.containsKey("readCycle") && arguments.get("readCycle") != null) {
							currentSource.setReadCycle((int)arguments.get("readCycle"));
						}
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication") || currentSource == null) {
							sendRfidError(readerException, result);
							return;
						}
					}

					if (arguments.containsKey("antenna") && arguments.get("antenna") != null) {
						List<Integer> antennas = (List<Integer>)arguments.get("antenna");
						// Makes the source's antennas exactly the listed numbers among 0 to 3: for
						// [0, 2], Ant0 and Ant2 are added if missing and Ant1 and Ant3 removed if
						// present. Numbers outside 0 to 3 are ignored.
						for (int i = 0; i < 4; i++) {
							try {
								if (antennas.contains(i)) {
									if (!currentSource.hasAntenna("Ant" + i)) {
										currentSource.addAntenna("Ant" + i);
									}
								} else {
									if (currentSource.hasAntenna("Ant" + i)) {
										currentSource.removeAntenna("Ant" + i);
									}
								}
							} catch (ReaderException readerException) {
								if (readerException.getReason().contains("Communication")) {
									sendRfidError(readerException, result);
									return;
								}
							}
						}
					}
					// The reply is read back from the source, so it shows what the reader holds
					// after the changes rather than the requested values.
					try {
						sourceInfo.put("q", currentSource.getQ());
						sourceInfo.put("session", currentSource.getSession().getValue());
						sourceInfo.put("selected", currentSource.getSelected().getValue());
						sourceInfo.put("target", currentSource.getTarget().getValue());
						sourceInfo.put("readCycle", currentSource.getReadCycle());
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
							return;
						}
					}
					List<Integer> antennaIds;
					try {
						antennaIds = new ArrayList<>();
						for (int i = 0; i < 4; i++) {
							if (currentSource.hasAntenna("Ant" + i)) {
								antennaIds.add(i);
							}
						}

						sourceInfo.put("antenna", antennaIds);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(sourceInfo);
						}
					});
					break;
				}
				case READ_TAG: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					// The EPC arrives as hex text and becomes the bytes of the TagRecord, with its
					// byte count as the length.
					byte[] epc = ByteUtils.hexToBytes(((String)arguments.get("epc")));
					TagRecord.MemoryBank bank = toMemoryBank((int)arguments.get("bank"));
					int startAddress = (int)arguments.get("startAddress");
					int length = (int)arguments.get("length");
					int wordsPerTime = (int)arguments.get("wordsPerTime");
					String password = (String)arguments.get("password");

					final List<String> content = new ArrayList<>(length);

					try {
						TagRecord tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
						List<String> read;
						// A non-empty password, given as hex text, is turned into an int and
						// selects the password variant; an empty one selects the plain call. The
						// tag commands below follow the same rule, except KILL_TAG.
						if (!password.isEmpty()) {
							int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
							// Addresses and lengths arrive in 16-bit words and are doubled to
							// bytes: startAddress 4 with length 3 reads 6 bytes from byte offset
							// 8. The doubled values are cast to short, so each word value must
							// stay at or below 16383.
							read = TagOperations.readTagMemoryWithPassword(cancelRequested, wordsPerTime, tag, (short)bank.getValue(), (short)(startAddress * 2), (short)(length * 2), pwdasint);
						} else {
							read = TagOperations.readTagMemory(cancelRequested, wordsPerTime, tag, (short)bank.getValue(), (short)(startAddress * 2), (short)(length * 2));
						}
						content.addAll(read);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								result.a(content);
							}
						});
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
						} else {
							// A non-communication failure posts one empty string per requested
							// word, so the list still has length entries.
							for (int i = 0; i < length; i++) {
								content.add("");
							}
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									result.a(content);
								}
							});
						}
					}

					break;
				}
				case READ_TAG_SPARSE: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					TagRecord.MemoryBank bank = toMemoryBank((int)arguments.get("bank"));
					List<Integer> addresses = (List<Integer>)arguments.get("addresses");
					String password = (String)arguments.get("password");

					final List<String> content = new ArrayList<>(addresses.size());

					// If getSource throws, its error is the reply and no tag operation runs. Every
					// tag command here builds its tag the same way.
					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					// Reads one word per address and stops at the first failing one
					for (int i = 0; i < addresses.size(); i++) {
						try {
							byte[] word;
							if (!password.isEmpty()) {
								int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
								// Each address reads one word, two bytes, at byte offset address *
								// 2; address 5 reads bytes 10 and 11, and the hex of those two
								// bytes is added.
								word = TagOperations.readWordsWithPassword(tag, (short)bank.getValue(), (short)(addresses.get(i) * 2), (short)2, pwdasint);
							} else {
								word = TagOperations.readWords(tag, (short)bank.getValue(), (short)(addresses.get(i) * 2), (short)2);
							}
							content.add(ByteUtils.bytesToHex(new byte[] {word[0], word[1]}));
						} catch (ReaderException readerException) {
							if (readerException.getReason().contains("Communication")) {
								sendRfidError(readerException, result);
								return;
							}
							// An empty string marks the failing address and the loop stops, so the
							// list holds the words read so far followed by that one marker.
							content.add("");
							break;
						}
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(content);
						}
					});
					break;
				}
				case WRITE_TAG_SPARSE: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					TagRecord.MemoryBank bank = toMemoryBank((int)arguments.get("bank"));
					// The address-to-value map is passed to TagOperations exactly as it arrived.
					Map addressesValues = (Map)arguments.get("addressesValues");
					String password = (String)arguments.get("password");

					final Map<Integer, String> written = new HashMap<>();

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					try {
						Map<Integer, String> writeResult;
						if (!password.isEmpty()) {
							int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
							writeResult = TagOperations.writeWordsWithPassword(cancelRequested, tag, (short)bank.getValue(), addressesValues, pwdasint);
						} else {
							writeResult = TagOperations.writeWords(cancelRequested, tag, (short)bank.getValue(), addressesValues);
						}
						written.putAll(writeResult);
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
							break;
						}
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(written);
						}
					});
					break;
				}
				case LOCK_TAG: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int actionBank = (int)arguments.get("actionBank");
					int lockAction = (int)arguments.get("action");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					try {
						if (!password.isEmpty()) {
							int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
							// getSource is called again by name for the lock, and lockMask turns
							// actionBank and action into the mask passed with the tag.
							reader.getSource("Source_" + sourceIndex).lockTagWithPassword(tag, lockMask(actionBank, lockAction), pwdasint);
						} else {
							reader.getSource("Source_" + sourceIndex).lockTag(tag, lockMask(actionBank, lockAction));
						}
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
							break;
						}
						// A non-communication failure posts false; reaching the end posts true.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								result.a(Boolean.FALSE);
							}
						});
						break;
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(Boolean.TRUE);
						}
					});
					break;
				}
				case KILL_TAG: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					try {
						// killTag has no password-free variant here, so an empty password is
						// replaced by a fixed hex string before conversion.
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password.isEmpty() ? "00000000" : password));
						reader.getSource("Source_" + sourceIndex).killTag(tag, pwdasint);
					} catch (ReaderException readerException) {
						if (readerException.getReason().contains("Communication")) {
							sendRfidError(readerException, result);
							break;
						}
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								result.a(Boolean.FALSE);
							}
						});
						break;
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(Boolean.TRUE);
						}
					});
					break;
				}
				case PROGRAM_TAG: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					String newId = (String)arguments.get("newId");
					String password = (String)arguments.get("password");

					final Map programResult = new HashMap<>();

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					// These TagOperations calls sit outside any try; cancelRequested, shared with
					// the cancel channel, lets a cancel request reach the running operation. The
					// returned map is copied into programResult and posted.
					Map programmed;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						programmed = TagOperations.programIdWithPassword(cancelRequested, tag, newId, pwdasint);
					} else {
						programmed = TagOperations.programId(cancelRequested, tag, newId);
					}
					programResult.putAll(programmed);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(programResult);
						}
					});
					break;
				}
				case LOAD_RTSENSOR_INFO: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					final HashMap sensorInfo = new HashMap<>();

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					// sensorType and the tag are passed to TagOperations unchanged, and the map it
					// returns is copied into sensorInfo and posted.
					Map loaded;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						loaded = TagOperations.loadRtSensorInfoWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						loaded = TagOperations.loadRtSensorInfo(cancelRequested, tag, sensorType);
					}
					sensorInfo.putAll(loaded);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(sensorInfo);
						}
					});
					break;
				}
				case RESET_RTSENSOR: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					// The Boolean returned by TagOperations is posted unchanged; START_RTSENSOR
					// and STOP_RTSENSOR below work the same way.
					Boolean reset;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						reset = TagOperations.resetRtSensorWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						reset = TagOperations.resetRtSensor(cancelRequested, tag, sensorType);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(reset);
						}
					});
					break;
				}
				case START_RTSENSOR: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					Boolean started;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						started = TagOperations.startRtSensorWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						started = TagOperations.startRtSensor(cancelRequested, tag, sensorType);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(started);
						}
					});
					break;
				}
				case STOP_RTSENSOR: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					Boolean stopped;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						stopped = TagOperations.stopRtSensorWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						stopped = TagOperations.stopRtSensor(cancelRequested, tag, sensorType);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(stopped);
						}
					});
					break;
				}
				case STORE_RTSENSOR_CONFIGURATION: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					// Both configuration maps are passed to TagOperations as they arrived.
					HashMap configuration = (HashMap)arguments.get("configuration");
					HashMap configurationBins = (HashMap)arguments.get("configurationBins");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					Boolean stored;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						stored = TagOperations.storeRtSensorConfigurationWithPassword(cancelRequested, tag, sensorType, configuration, configurationBins, pwdasint);
					} else {
						stored = TagOperations.storeRtSensorConfiguration(cancelRequested, tag, sensorType, configuration, configurationBins);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(stored);
						}
					});
					break;
				}
				case LOAD_RTSENSOR_CONFIGURATION: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					HashMap<String, Object> loaded;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						loaded = TagOperations.loadRtSensorConfigurationWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						loaded = TagOperations.loadRtSensorConfiguration(cancelRequested, tag, sensorType);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(loaded);
						}
					});
					break;
				}
				case LOAD_RTSENSOR_SAMPLES_INFO: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					HashMap<String, Object> loaded;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						loaded = TagOperations.loadRtSensorSamplesInfoWithPassword(cancelRequested, tag, sensorType, pwdasint);
					} else {
						loaded = TagOperations.loadRtSensorSamplesInfo(cancelRequested, tag, sensorType);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(loaded);
						}
					});
					break;
				}
				case LOAD_RTSENSOR_SAMPLES: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int sensorType = (int)arguments.get("type");
					boolean fromTemperatureArea = (boolean)arguments.get("fromTemperatureArea");
					int fromIndex = (int)arguments.get("fromIndex");
					boolean timestampEnabled = (boolean)arguments.get("timestampEnabled");
					int samplesToRead = (int)arguments.get("samplesToRead");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					List<Object> loaded;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						// The arguments go in the order fromTemperatureArea, timestampEnabled,
						// fromIndex, samplesToRead, which differs from the order they are read
						// above.
						loaded = TagOperations.loadRtSensorSamplesWithPassword(cancelRequested, tag, sensorType, fromTemperatureArea, timestampEnabled, fromIndex, samplesToRead, pwdasint);
					} else {
						loaded = TagOperations.loadRtSensorSamples(cancelRequested, tag, sensorType, fromTemperatureArea, timestampEnabled, fromIndex, samplesToRead);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(loaded);
						}
					});
					break;
				}
				case LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					HashMap<String, Object> loaded;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						// TagConfig takes the password as a nullable value, so an empty password
						// passes null instead of choosing a separate method;
						// CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR does the same.
						loaded = TagConfig.readConfig(cancelRequested, tag, pwdasint);
					} else {
						loaded = TagConfig.readConfig(cancelRequested, tag, null);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(loaded);
						}
					});
					break;
				}
				case CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR: {
					HashMap<String, Object> arguments = (HashMap<String, Object>)call.b;

					int sourceIndex = (int)arguments.get("sourceIndex");
					int antennaIndex = (int)arguments.get("antennaIndex");
					byte[] epc = ByteUtils.hexToBytes((String)arguments.get("epc"));
					int conversions = (int)arguments.get("conversions");
					int channelGain = (int)arguments.get("channelGain");
					String password = (String)arguments.get("password");

					TagRecord tag = null;
					try {
						tag = new TagRecord(epc, (short)epc.length, reader.getSource("Source_" + sourceIndex), "Ant" + antennaIndex);
					} catch (ReaderException readerException) {
						sendRfidError(readerException, result);
						return;
					}

					boolean configured;
					if (!password.isEmpty()) {
						int pwdasint = ByteUtils.bytesToInt(ByteUtils.hexToBytes(password));
						configured = TagConfig.writeConfig(cancelRequested, tag, conversions, channelGain, pwdasint);
					} else {
						configured = TagConfig.writeConfig(cancelRequested, tag, conversions, channelGain, null);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							result.a(configured);
						}
					});
					break;
				}
				case SEND_NOTIFICATION:
					// Notification channels exist only from Android 8 (O); the channel with id "0"
					// is created once and both builders below post to it.
					if (notificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						notificationChannel = new NotificationChannel("0",
								"CSV_NOTIFICATION_CHANNEL",
								NotificationManager.IMPORTANCE_DEFAULT);
						notificationChannel.setDescription("CSV Notification channel");
						NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
						notificationManager.createNotificationChannel(notificationChannel);
					}
					HashMap<String, String> notificationOptions = (HashMap<String, String>)call.b;
					NotificationCompat.Builder builder;
					if (notificationOptions.containsKey("uri")) {
						PendingIntent pendingIntent;
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The "uri" value is a file path; FileProvider turns it into a content URI
						// under the authority below and throws when that authority or path is not
						// configured, which the catch handles.
						File csvFile = new File(notificationOptions.get("uri"));
						try {
							// The read grant lets the app that handles the view intent open the
							// content URI; the PendingIntent is immutable.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							String authority = "com.caenrfid.caenrfidapi_plugin.fileprovider";
							Uri uri = FileProvider.getUriForFile(context, authority, csvFile);
							intent.setDataAndType(uri, "text/csv");
							pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
						} catch (Exception e) {
							System.err.println(e.getMessage());
							// If the URI cannot be built, no notification is shown and the reply is
							// false.
							new Handler(Looper.getMainLooper()).post(() -> result.a(Boolean.FALSE));
							break;
						}

						builder = new NotificationCompat.Builder(context, "0")
								.setSmallIcon(R.drawable.notification_icon_background)
								.setContentTitle(notificationOptions.get("title"))
								.setContentText(notificationOptions.get("body"))
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setContentIntent(pendingIntent)
								.setAutoCancel(true);
					} else {
						builder = new NotificationCompat.Builder(context, "0")
								.setSmallIcon(R.drawable.notification_icon_background)
								.setContentTitle(notificationOptions.get("title"))
								.setContentText(notificationOptions.get("body"))
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setAutoCancel(true);
					}

					NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

					// The fixed notification id 100 makes each new notification replace one still
					// showing.
					notificationManagerCompat.notify(100, builder.build());
					new Handler(Looper.getMainLooper()).post(() -> result.a(Boolean.TRUE));
					break;
				default:
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Commands that ReaderCommand knows but this switch does not handle
							// get PLUGIN_UNIMPLEMENTED_METHOD.
							ErrorCode errorCode = ErrorCode.PLUGIN_UNIMPLEMENTED_METHOD;
							result.b(errorCode.getCode(), errorCode.getMessage(), errorCode.getDetails());
						}
					});
					break;
			}
		}
	}

	/**
	 * Reader commands, connect and disconnect each run on a new single-thread executor, keeping
	 * reader I/O off the calling thread; its thread ends with the task. The other actions reply
	 * inline.
	 */
	@Override
	public void H(p6.j_2 call, p6.k_2.d_2 result) {
		String action = call.a;

		if (ReaderCommand.isReaderCommand(action)) {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(() -> runReaderCommand(call, result));
			executorService.shutdown();
		} else if (action.equals("getPlatformVersion")) {
			// The inline actions pass their value straight to result.a on the calling thread.
			result.a("Android " + Build.VERSION.RELEASE);
		} else if (action.equals("getNativeVersion")) {
			result.a("4.11.0");
		} else if (action.equals("connectTo")) {

			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					connectDevice(call, result);
				}
			});
			executorService.shutdown();
		} else if (action.equals("disconnectFrom")) {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					disconnectDevice(call, result);
				}
			});
			executorService.shutdown();
		} else if (action.equals("requestPermissions")) {
			// Request code 1 is the one onRequestPermissionsResult checks. result.a gets true as
			// soon as the request is made, before any answer; updatePermissionStatus reads the
			// outcome later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				ActivityCompat.requestPermissions(activity,
						bluetoothPermissions,
						1);
			} else {
				ActivityCompat.requestPermissions(activity,
						legacyPermissions,
						1);
			}
			result.a(true);
		} else if (action.equals("updatePermissionStatus")) {
			// Returns the map built by getPermissionStatus from the stored results.
			result.a(getPermissionStatus());
		} else {
			// Any other action goes to result.c.
			result.c();
		}
	}

	@Override
	public void a(Object arguments, p6.d_2.b_2 events) {
		// "action" 0 starts a survey of "type" 0 (BLE), 1 (classic Bluetooth) or 2 (USB) lasting
		// "discoveryTime"; action 1 starts connection listening for that type. The values are
		// unboxed, so "action" and "type" must be present, and "discoveryTime" too for action 0.
		Map<String, Integer> params = (HashMap<String, Integer>)arguments;
		int requestType = params.get("action");
		int type = params.get("type");

		switch (requestType) {
			case 0:
				int searchTime = params.get("discoveryTime");
				switch (type) {
					case 0:
						startBleSurvey(events, searchTime);
						break;
					case 1:
						startBluetoothSurvey(events, searchTime);
						break;
					case 2:
						startUsbSurvey(events, searchTime);
						break;
					default:
						break;
				}
				break;
			case 1:
				startListening(type, events);
				break;
			default:
				break;
		}
	}

	@Override
	public void e(Object arguments) {
		// Mirrors a with the same argument map: action 0 asks the matching survey to stop and
		// action 1 detaches the listener. "discoveryTime" is still unboxed for action 0, so it
		// must be present.
		Map<String, Integer> params = (HashMap<String, Integer>)arguments;
		int requestType = params.get("action");
		int type = params.get("type");

		switch (requestType) {
			case 0: {
				int searchTime = params.get("discoveryTime");
				switch (type) {
					case 0:
						stopBleSurvey();
						break;
					case 1:
						stopBluetoothSurvey();
						break;
					case 2:
						stopUsbSurvey();
						break;
				}
				break;
			}
			case 1: {
				stopListening(type);
				break;
			}
		}
	}

	@Override
	public void c(a_2.b_2 flutterPluginBinding) {
		/**
		 * Creates and initialize the binary communication exchange channel
		 */
		methodChannel = new p6.k_2(flutterPluginBinding.b(),
				"caenrfidapi_plugin");
		/**
		 * Channel on which requests to cancel a running tag operation are received
		 */
		cancelChannel = new p6.k_2(flutterPluginBinding.b(),
				"caenrfidapi_plugin_cancel_operation");
		// CancelOperationHandler holds cancelRequested, the same flag passed to tag operations.
		// Inventory is cancelled through cancelSignal instead, via InventoryRunner.
		cancelChannel.e(new CancelOperationHandler(cancelRequested));


		finderChannel = new p6.d_2(flutterPluginBinding.b(), "caenrfidapi_plugin_async_finder");
		connectionStatusChannel = new p6.d_2(flutterPluginBinding.b(), "caenrfidapi_plugin_connection_status");

		// The async command channel is built after the other channels; asyncCommandHandler gets
		// cancelSignal before it is handed to the channel, so inventory can be stopped from the
		// start.
		asyncCommandChannel = new p6.d_2(flutterPluginBinding.b(), "caenrfidapi_plugin_async_commands");
		asyncCommandHandler = new InventoryRunner();
		asyncCommandHandler.setCancelSignal(cancelSignal);
		asyncCommandChannel.d(asyncCommandHandler);

		// The same object goes to methodChannel and to both event channels, so H, a and e serve
		// all three.
		methodChannel.e(this);
		finderChannel.d(this);
		connectionStatusChannel.d(this);
	}


	@Override
	public void g(a_2.b_2 binding) {
		/**
		 * Disassociates the handlers
		 */
		methodChannel.e(null);
		finderChannel.d(null);
		connectionStatusChannel.d(null);
		asyncCommandChannel.d(null);
	}

	@Override
	public void d(h6.c_2 binding) {
		// binding.c receives this object and activity comes from binding.f; context is the
		// application context, which outlives any one activity.
		binding.c(this);
		activity = binding.f();
		context = activity.getApplicationContext();
		// usbManager must be set here before connectDevice runs a USB connect.
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// Any Bluetooth adapter state change clears readerConnected.
		adapterStateReceiver.setListener(new AdapterStateListener() {
			@Override
			public void onStateChanged() {
				readerConnected.set(false);
			}
		});
		activity.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		activity.registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// discoveryReceiver, aclReceiver and usbDeviceManager are each registered twice, once per
		// action, instead of with one filter holding both actions.
		activity.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		activity.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Each transport's listener drives readerConnected: BLE through connectionStateListener,
		// classic Bluetooth through the ACL events seen by aclReceiver, USB through
		// usbDeviceManager.
		connectionStateListener.setSession(new ScanListener() {
			@Override
			public void onConnected() {
				readerConnected.set(true);
			}

			@Override
			public void onDisconnected() {
				readerConnected.set(false);
			}
		});

		aclReceiver.setListener(new ScanListener() {
			@Override
			public void onConnected() {
				readerConnected.set(true);
			}

			@Override
			public void onDisconnected() {
				readerConnected.set(false);
			}
		});

		activity.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		activity.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

		usbDeviceManager.setListener(new UsbStateListener() {
			@Override
			public void onConnected() {
				readerConnected.set(true);
			}

			@Override
			public void onDisconnected() {
				readerConnected.set(false);
			}
		});

		activity.registerReceiver(usbDeviceManager, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		activity.registerReceiver(usbDeviceManager, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

		// This action string must match the one connectDevice puts in the USB permission
		// PendingIntent.
		IntentFilter intentFilter = new IntentFilter("com.caenrfid.caenrfidapi_plugin.usb.USB_PERMISSION");

		activity.registerReceiver(usbPermissionReceiver, intentFilter);

	}

	@Override
	public void f() {

	}

	@Override
	public void h(h6.c_2 binding) {
		// Repeats d's setup with the new binding, registering the receivers again on the activity
		// it provides.
		d(binding);
	}

	@Override
	public void b() {
		// The reader is closed before the receivers go. Each receiver is unregistered once, which
		// on Android removes every filter it was registered with; then the activity is finished
		// and both references cleared, so anything needing context or activity must wait for a new
		// d.
		closeReader();
		activity.unregisterReceiver(deviceFoundReceiver);
		activity.unregisterReceiver(aclReceiver);
		activity.unregisterReceiver(discoveryReceiver);
		activity.unregisterReceiver(adapterStateReceiver);
		activity.unregisterReceiver(usbDeviceManager);
		activity.unregisterReceiver(usbPermissionReceiver);
		activity.finish();
		context = null;
		activity = null;
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean areAllGranted = true;

		if (requestCode == 1) {
			for (int i = 0; i < permissions.length; i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					bluetoothPermissionResults[i] = grantResults[i];
				} else {
					legacyPermissionResults[i] = grantResults[i];
				}
				// areAllGranted turns false at the first denied entry and stays false.
				areAllGranted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
		}

		return areAllGranted;
	}
}
