// Stand-in for the USB serial port library's listener, written for this project (the reader
// maker's library is not served by any registry).
package com.caen.VCPSerialPort;

import java.util.EventListener;

public interface VCPSerialPortEventListener extends EventListener {
	void onDataEvent(VCPSerialPortEvent event);
}
