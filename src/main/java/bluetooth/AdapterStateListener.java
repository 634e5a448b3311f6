/*
 * AdapterStateReceiver calls onStateChanged on every Bluetooth adapter state change, passing no
 * details.
 */
package bluetooth;

public interface AdapterStateListener {
	void onStateChanged();
}
