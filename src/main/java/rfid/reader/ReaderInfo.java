/*
 * Holds a reader's model and serial strings exactly as the constructor receives them.
 */
package rfid.reader;

public class ReaderInfo {
	private final String model;
	private final String serial;

	public ReaderInfo(String model, String serial) {
		this.model = model;
		this.serial = serial;
	}

	public String getModel() {
		return model;
	}

	public String getSerial() {
		return serial;
	}
}
