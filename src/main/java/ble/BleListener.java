/*
 * Listener for BleEvent, with one method for received data and one for connection events.
 */
package ble;

import java.util.EventListener;

public interface BleListener extends EventListener {
	void onBleData(BleEvent event);

	void onBleConnectionEvent(BleEvent event);
}
