/*
 * Receives each chunk of bytes that BtConnection's reading thread reads from the socket.
 */
package bluetooth;

import java.util.EventListener;

public interface BtListener extends EventListener {
	void onBtData(BtEvent event);
}
