package rfid.reader;

import java.util.ArrayList;

/**
 * The tags of one inventory pass. RfidReader clears its own list after dispatching, so the event
 * keeps a copy.
 */
public class InventoryEvent {
	private final ArrayList<InventoryTag> tags;

	public InventoryEvent(ArrayList<InventoryTag> tags) {
		this.tags = new ArrayList<>(tags);
	}

	public ArrayList<InventoryTag> getTags() {
		return tags;
	}
}
