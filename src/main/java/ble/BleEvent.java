package ble;

import java.util.EventObject;

/**
 * Bytes received on a BLE link, or a change of the link's state.
 */
public class BleEvent extends EventObject {

	public enum EventType {
		DATA,
		CONNECTION_ESTABLISHED,
		CONNECTION_LOST,
		CONNECTION_CLOSED
	}

	private final EventType type;
	private final byte[] data;

	public BleEvent(Object source, byte[] data) {
		super(source);
		this.type = EventType.DATA;
		this.data = data;
	}

	public BleEvent(Object source, EventType type) {
		super(source);
		this.type = type;
		this.data = new byte[0];
	}

	public EventType getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}
}
