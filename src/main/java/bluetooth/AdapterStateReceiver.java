package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import plugin.ErrorCode;
import plugin.PluginCore;

/**
 * Tells the listener of every Bluetooth adapter state change. During a classic survey
 * (bleSurveyRunning false) it also reports the adapter turning off to the survey's sink; during a
 * BLE survey (bleSurveyRunning true) the BLE scan reports for itself.
 */
public class AdapterStateReceiver extends BroadcastReceiver {
	private AdapterStateListener listener;
	private PluginCore.EventSink sink;
	private boolean bleSurveyRunning;

	public void setListener(AdapterStateListener listener) {
		this.listener = listener;
	}

	public void setSink(PluginCore.EventSink sink) {
		this.sink = sink;
	}

	public void setBleSurveyRunning(boolean bleSurveyRunning) {
		this.bleSurveyRunning = bleSurveyRunning;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		if (listener != null) {
			listener.onStateChanged();
		}
		if (!bleSurveyRunning && sink != null && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
			ErrorCode errorCode = ErrorCode.ADAPTER_BLUETOOTH_NOT_FOUND_ERROR;
			sink.error(errorCode.getCode(), errorCode.getTitle(), errorCode.getDescription());
		}
	}
}
