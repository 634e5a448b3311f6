package usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.caen.VCPSerialPort.VCPSerialPort;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import plugin.PluginCore;

/**
 * Looks for USB devices for time ms, or until the stop flag is set. Each device found goes into
 * the shared map as a serial port under its product name (its device name when it has none), and
 * that string goes to the sink, between "Discovery Started" and "Discovery Finished".
 */
public class UsbSurveyThread extends Thread {
	private final int time;
	private final AtomicBoolean stopFlag;
	private final PluginCore.EventSink sink;
	private final Context context;
	private final Handler handler;
	private final HashMap<String, Object> discoveredDevices;

	public UsbSurveyThread(int time, AtomicBoolean stopFlag, PluginCore.EventSink sink, Context context, Handler handler, HashMap<String, Object> discoveredDevices) {
		this.time = time;
		this.stopFlag = stopFlag;
		this.sink = sink;
		this.context = context;
		this.handler = handler;
		this.discoveredDevices = discoveredDevices;
	}

	@Override
	public void run() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		handler.post(() -> sink.send("Discovery Started"));
		long end = System.currentTimeMillis() + time;
		while (!stopFlag.get() && System.currentTimeMillis() < end) {
			for (UsbDevice device : usbManager.getDeviceList().values()) {
				String name = device.getProductName() == null ? device.getDeviceName() : device.getProductName();
				if (!discoveredDevices.containsKey(name)) {
					discoveredDevices.put(name, new VCPSerialPort(usbManager, device));
					handler.post(() -> sink.send(name));
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		handler.post(() -> sink.send("Discovery Finished"));
	}
}
