package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import plugin.PluginCore;

/**
 * Reports the start and the end of a classic survey (bleSurveyRunning false) to its sink, once
 * each: the adapter's broadcasts and BluetoothSurveyThread may both announce them.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
	private PluginCore.EventSink sink;
	private boolean bleSurveyRunning;
	private boolean discovering;

	public void setSink(PluginCore.EventSink sink) {
		this.sink = sink;
	}

	public void setBleSurveyRunning(boolean bleSurveyRunning) {
		this.bleSurveyRunning = bleSurveyRunning;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
			started();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
			finished();
		}
	}

	void started() {
		if (!bleSurveyRunning && sink != null && !discovering) {
			discovering = true;
			sink.send("Discovery Started");
		}
	}

	void finished() {
		if (!bleSurveyRunning && sink != null && discovering) {
			discovering = false;
			sink.send("Discovery Finished");
		}
	}
}
