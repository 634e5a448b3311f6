package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

/**
 * A serial link over an RFCOMM socket. Adding the listener starts a thread that reads the socket
 * and hands each chunk to the listener of the moment; the thread ends when the socket closes.
 */
public class BtConnection {
	private final BluetoothSocket socket;
	private volatile BtListener listener;
	private Thread readThread;

	public BtConnection(BluetoothSocket socket) {
		this.socket = socket;
	}

	public void connect() throws IOException {
		socket.connect();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * Only one listener at a time; the reading thread starts with the first.
	 */
	public synchronized void addEventListener(BtListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
		if (readThread == null) {
			readThread = new Thread(this::readLoop, "BtConnectionReader");
			readThread.setDaemon(true);
			readThread.start();
		}
	}

	public synchronized void removeEventListener(BtListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private void readLoop() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(buffer)) >= 0) {
				BtListener current = listener;
				if (count > 0 && current != null) {
					current.onBtData(new BtEvent(this, Arrays.copyOf(buffer, count)));
				}
			}
		} catch (IOException ignored) {
			// the socket was closed
		}
	}
}
