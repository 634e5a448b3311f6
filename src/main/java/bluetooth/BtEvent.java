package bluetooth;

import java.util.EventObject;

/**
 * Bytes received on a Bluetooth serial link.
 */
public class BtEvent extends EventObject {
	private final byte[] data;

	public BtEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
