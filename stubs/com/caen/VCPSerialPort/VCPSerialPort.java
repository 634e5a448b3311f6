// Stand-in for the USB serial port library's port, written for this project (the reader maker's
// library is not served by any registry): a CDC serial port over Android's UsbManager and
// UsbDeviceConnection. It claims the interface that has a bulk IN and a bulk OUT endpoint, sets
// the line coding when given settings, writes with bulk transfers and reads with a queued
// UsbRequest, one byte at a time, on a thread that hands each byte to the one listener.
package com.caen.VCPSerialPort;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class VCPSerialPort {
	private static final int TIMEOUT = 1000;

	private final UsbManager manager;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface dataInterface;
	private UsbEndpoint in;
	private UsbEndpoint out;
	private UsbRequest request;
	private volatile VCPSerialPortEventListener listener;
	private volatile boolean open;

	public VCPSerialPort(UsbManager manager, UsbDevice device) {
		this.manager = manager;
		this.device = device;
	}

	public UsbDevice getDriverDevice() {
		return device;
	}

	public void connect() throws IOException {
		connect(115200, 8, 0, 1);
	}

	/**
	 * parity 0 none, 1 odd, 2 even, 3 mark, 4 space; stopBits 1 or 2.
	 */
	public void connect(int baudRate, int dataBits, int parity, int stopBits) throws IOException {
		connection = manager.openDevice(device);
		if (connection == null) {
			throw new IOException("Cannot open " + device.getDeviceName());
		}
		for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
			UsbInterface candidate = device.getInterface(i);
			UsbEndpoint bulkIn = null;
			UsbEndpoint bulkOut = null;
			for (int e = 0; e < candidate.getEndpointCount(); e++) {
				UsbEndpoint endpoint = candidate.getEndpoint(e);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						bulkIn = endpoint;
					} else {
						bulkOut = endpoint;
					}
				}
			}
			if (bulkIn != null && bulkOut != null) {
				dataInterface = candidate;
				in = bulkIn;
				out = bulkOut;
			}
		}
		if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
			connection.close();
			throw new IOException("No serial interface on " + device.getDeviceName());
		}
		// CDC SET_LINE_CODING: rate (little-endian), stop bits (0 one, 2 two), parity, data bits
		byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
		connection.controlTransfer(0x21, 0x20, 0, dataInterface.getId(), lineCoding, lineCoding.length, TIMEOUT);
		request = new UsbRequest();
		request.initialize(connection, in);
		open = true;
		Thread reader = new Thread(this::readLoop, "VCPSerialPortReader");
		reader.setDaemon(true);
		reader.start();
	}

	public void write(byte[] data) {
		connection.bulkTransfer(out, data, data.length, TIMEOUT);
	}

	public synchronized void addEventListener(VCPSerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}

	public synchronized void removeEventListener(VCPSerialPortEventListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void close() {
		open = false;
		if (request != null) {
			request.close();
		}
		if (connection != null) {
			connection.releaseInterface(dataInterface);
			connection.close();
		}
		dataInterface = null;
	}

	private void readLoop() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		while (open) {
			buffer.clear();
			if (!request.queue(buffer) || connection.requestWait() != request) {
				continue;
			}
			VCPSerialPortEventListener current = listener;
			if (buffer.position() > 0 && current != null) {
				current.onDataEvent(new VCPSerialPortEvent(this, Arrays.copyOf(buffer.array(), buffer.position())));
			}
		}
	}
}
