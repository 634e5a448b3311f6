package usb;

/**
 * Told when the USB reader link comes up or goes down.
 */
public interface UsbStateListener {
	void onConnected();

	void onDisconnected();
}
