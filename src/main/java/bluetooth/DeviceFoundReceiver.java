package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import plugin.PluginCore;

/**
 * Reports each device a classic survey finds: the device goes into the shared map under its name
 * (its address when it has none) and that string goes to the sink, once per string. While a BLE
 * survey runs (bleSurveyRunning) the BLE scan reports instead.
 */
public class DeviceFoundReceiver extends BroadcastReceiver {
	private PluginCore.EventSink sink;
	private HashMap<String, Object> discoveredDevices;
	private boolean bleSurveyRunning;

	public void setSink(PluginCore.EventSink sink) {
		this.sink = sink;
	}

	public void setDiscoveredDevices(HashMap<String, Object> discoveredDevices) {
		this.discoveredDevices = discoveredDevices;
	}

	public void setBleSurveyRunning(boolean bleSurveyRunning) {
		this.bleSurveyRunning = bleSurveyRunning;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (bleSurveyRunning || sink == null || !BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			return;
		}
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null) {
			return;
		}
		String name = device.getName() == null ? device.getAddress() : device.getName();
		if (!discoveredDevices.containsKey(name)) {
			discoveredDevices.put(name, device);
			sink.send(name);
		}
	}
}
