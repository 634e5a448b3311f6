package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a classic Bluetooth discovery for time ms, or until the stop flag is set. The receivers
 * report what it finds; its start and end are announced through the discovery receiver on the
 * handler's thread.
 */
public class BluetoothSurveyThread extends Thread {
	private final int time;
	private final AtomicBoolean stopFlag;
	private final DiscoveryReceiver discoveryReceiver;
	private final Handler handler;

	public BluetoothSurveyThread(int time, AtomicBoolean stopFlag, DiscoveryReceiver discoveryReceiver, Handler handler, Context context) {
		this.time = time;
		this.stopFlag = stopFlag;
		this.discoveryReceiver = discoveryReceiver;
		this.handler = handler;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		handler.post(discoveryReceiver::started);
		adapter.startDiscovery();
		long end = System.currentTimeMillis() + time;
		while (!stopFlag.get() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		adapter.cancelDiscovery();
		handler.post(discoveryReceiver::finished);
	}
}
