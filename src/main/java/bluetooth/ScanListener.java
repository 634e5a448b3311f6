package bluetooth;

/**
 * Told when a reader link comes up or goes down.
 */
public interface ScanListener {
	void onConnected();

	void onDisconnected();
}
