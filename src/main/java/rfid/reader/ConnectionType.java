/*
 * Kinds of connection, one constant per link: socket, serial, Bluetooth, VCP, BLE.
 */
package rfid.reader;

public enum ConnectionType {
	SOCKET,
	SERIAL,
	BLUETOOTH,
	VCP,
	BLE
}
