/*
 * Receives each InventoryEvent; InventoryRunner registers here to forward tags to its sink.
 */
package rfid.reader;

import java.util.EventListener;

public interface InventoryListener extends EventListener {
	void onInventoryEvent(InventoryEvent event);
}
