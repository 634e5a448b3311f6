/*
 * Keeps a connected flag and reports each change twice: to the UsbStateListener through
 * onConnected or onDisconnected, and to the event sink as the state's code. The plug-in calls
 * markConnected and markDisconnected itself, and onReceive calls markDisconnected when a detached
 * device matches a VCPSerialPort in the shared map the survey fills. Listener and sink may each be
 * null and are then skipped.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.caen.VCPSerialPort.VCPSerialPort;

import java.util.HashMap;

import plugin.PluginCore;
import plugin.RfidPlugin;

/**
 * Follows the USB reader link: the plug-in marks it connected and disconnected, and detaching the
 * connected reader's device marks it disconnected. Each change goes to the listener and, while
 * someone listens, its connection-state code to that sink.
 */
public class UsbDeviceManager extends BroadcastReceiver {
	private UsbStateListener listener;
	private PluginCore.EventSink sink;
	/**
	 * setDiscoveredDevices replaces this map outright, so onReceive searches whichever map was
	 * passed last; the initial empty map matches no device.
	 */
	private HashMap<String, Object> discoveredDevices = new HashMap<>();
	private boolean connected;

	public void setListener(UsbStateListener listener) {
		this.listener = listener;
	}

	public void setDiscoveredDevices(HashMap<String, Object> discoveredDevices) {
		this.discoveredDevices = discoveredDevices;
	}

	public void listen(PluginCore.EventSink sink) {
		this.sink = sink;
	}

	public void stop(Object arguments) {
		this.sink = null;
	}

	public void markConnected() {
		connected = true;
		notifyState(RfidPlugin.ConnectionState.CONNECTED);
	}

	public void markDisconnected() {
		connected = false;
		notifyState(RfidPlugin.ConnectionState.DISCONNECTED);
	}

	private void notifyState(RfidPlugin.ConnectionState state) {
		if (listener != null) {
			if (state == RfidPlugin.ConnectionState.CONNECTED) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
		if (sink != null) {
			sink.send(state.getCode());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Returning while disconnected means a repeated detach cannot send a second disconnect.
		if (!connected || !UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			return;
		}
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		for (Object found : discoveredDevices.values()) {
			// Entries that are not VCPSerialPort are skipped, and returning on the first match
			// sends one disconnect per detach.
			if (found instanceof VCPSerialPort && ((VCPSerialPort) found).getDriverDevice().equals(device)) {
				markDisconnected();
				return;
			}
		}
	}
}
