/*
 * Receives a reader's connection events: the RfidReader and the BleEvent that carries the change.
 */
package rfid.reader;

import ble.BleEvent;

public interface ConnectionListener {
	void onConnectionEvent(RfidReader reader, BleEvent event);
}
