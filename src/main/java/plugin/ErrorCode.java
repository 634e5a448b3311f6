/*
 * A fixed table of errors in which each constant pairs a short title with a longer description,
 * and the code is the constant's own name, so renaming a constant changes the code that callers
 * receive.
 */
package plugin;

/**
 * The errors the plug-in reports on its channels. The code sent is the constant's name; the
 * message is a short title and the details a longer description.
 */
public enum ErrorCode {
	NULL_ERROR("No reader", "No reader is connected."),
	PLUGIN_UNIMPLEMENTED_METHOD("Not implemented", "The plug-in does not implement this command."),
	APP_SYNC_ERROR("Interrupted", "The wait for the USB permission answer was interrupted."),
	RFID_COMM_ERROR("Communication error", "The reader did not answer, or the link failed."),
	RFID_INVALID_PARAM("Invalid parameter", "The reader refused a parameter of the command."),
	RFID_INVALID_CMD("Command failed", "The reader refused the command."),
	DEVICE_NOT_FOUND("Device not found", "No device with this address was found by the last survey."),
	DEVICE_CONNECTION_ERROR("Connection failed", "The connection with the reader could not be opened."),
	DEVICE_DISCONNECTION_ERROR("Disconnection failed", "The connection with the reader could not be closed."),
	DEVICE_SURVEY_RUNNING("Survey running", "A survey for this connection type is already running."),
	PERMISSION_USB_DENIED("USB permission denied", "The user denied access to the USB device."),
	ADAPTER_BLUETOOTH_NOT_FOUND_ERROR("Bluetooth off", "Bluetooth is off or missing."),
	ADAPTER_LOCALIZATION_NOT_FOUND_ERROR("Location off", "Location is off; Bluetooth scans need it.");

	/**
	 * Also readable through getCode; it is set from name(), so it cannot differ from the
	 * constant's name.
	 */
	public final String code;
	private final String title;
	private final String description;

	/**
	 * name() is usable in the enum constructor, so each constant fixes its own code; for example,
	 * RFID_COMM_ERROR sends the string "RFID_COMM_ERROR".
	 */
	ErrorCode(String title, String description) {
		this.code = name();
		this.title = title;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns the same string as getTitle.
	 */
	public String getMessage() {
		return title;
	}

	/**
	 * Returns the same string as getDescription.
	 */
	public String getDetails() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
