package socket;

import java.util.EventObject;

/**
 * Bytes received on a TCP link.
 */
public class SocketEvent extends EventObject {
	private final byte[] data;

	public SocketEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
