package plugin;

/**
 * The signal that ends a running inventory: InventoryRunner resets it when an inventory starts
 * and stops reporting tags once it is signalled.
 */
final class InventoryStopSignal {
	private volatile boolean signalled;

	void signal() {
		signalled = true;
	}

	void reset() {
		signalled = false;
	}

	boolean isSignalled() {
		return signalled;
	}
}
