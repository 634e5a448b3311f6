// Stand-in for the USB serial port library's data event, written for this project (the reader
// maker's library is not served by any registry): bytes received on the port.
package com.caen.VCPSerialPort;

import java.util.EventObject;

public class VCPSerialPortEvent extends EventObject {
	private final byte[] data;

	public VCPSerialPortEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
