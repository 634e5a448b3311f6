/*
 * Feeds byte chunks to RfidReader.AckListener and asks whether it saw the acknowledge.
 */
package rfid.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bluetooth.BtEvent;

/**
 * The abort's acknowledge, 00 00 00 08 00 02 00 00, found in the bytes the reader sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AckListenerTest {

	private static boolean acknowledged(byte[]... chunks) {
		RfidReader.AckListener listener = new RfidReader.AckListener(null);
		for (byte[] chunk : chunks) {
			listener.onBtData(new BtEvent(listener, chunk));
		}
		return listener.isAcknowledged();
	}

	@Test
	public void acknowledgeIsFoundAfterTheZerosThatEndAnAvp() {
		assertTrue(acknowledged(new byte[] {0, 0, 0, 0, 8, 0, 2, 0, 0}));
		// The chunks join to 7 00 00 00 08 00 00 00 00 08 00 02 00 00. A false start crosses the
		// chunk boundary, and the listener must still find the full pattern later on.
		assertTrue(acknowledged(new byte[] {7, 0, 0, 0}, new byte[] {8, 0, 0, 0, 0, 8, 0, 2, 0, 0}));
		// The seventh byte is 1 instead of 0, so there is no acknowledge.
		assertFalse(acknowledged(new byte[] {0, 0, 0, 8, 0, 2, 0, 1, 0}));
	}
}
