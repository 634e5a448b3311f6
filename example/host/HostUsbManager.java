package host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's USB manager: Robolectric's, keeping the last connection the app opened and the last
 * permission request, so the host can carry the reader's bytes and answer the request as the
 * system would.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {
	static volatile UsbDeviceConnection lastConnection;
	static volatile PendingIntent lastPermissionRequest;

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbDeviceConnection connection = super.openDevice(device);
		lastConnection = connection;
		return connection;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent intent) {
		lastPermissionRequest = intent;
	}
}
