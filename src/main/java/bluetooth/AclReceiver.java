package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import plugin.PluginCore;
import plugin.RfidPlugin;

/**
 * Follows the Bluetooth ACL link: tells the listener when it comes up or goes down and, while
 * someone listens, sends the connection-state code to that sink.
 */
public class AclReceiver extends BroadcastReceiver {
	private ScanListener listener;
	private PluginCore.EventSink sink;

	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	public void listen(Object arguments, PluginCore.EventSink sink) {
		this.sink = sink;
	}

	public void stop(Object arguments) {
		this.sink = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
		if (!connected && !BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
			return;
		}
		if (listener != null) {
			if (connected) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
		if (sink != null) {
			sink.send((connected ? RfidPlugin.ConnectionState.CONNECTED : RfidPlugin.ConnectionState.DISCONNECTED).getCode());
		}
	}
}
