/*
 * Names of reader commands, matched against the exact, case-sensitive string the channel sends.
 */
package plugin;

/**
 * The main channel's methods that act on the connected reader; each is sent under its name.
 */
enum ReaderCommand {
	READER_INFO,
	START_INVENTORY,
	STOP_INVENTORY,
	GET_AIRLINK_PROFILES,
	GET_RFREGULATIONS,
	ANTENNA_STATUS,
	GET_READER_SETTINGS,
	SET_READER_SETTINGS,
	GET_SOURCE_SETTINGS,
	SET_SOURCE_SETTINGS,
	READ_TAG,
	READ_TAG_SPARSE,
	WRITE_TAG_SPARSE,
	LOCK_TAG,
	KILL_TAG,
	PROGRAM_TAG,
	LOAD_RTSENSOR_INFO,
	RESET_RTSENSOR,
	START_RTSENSOR,
	STOP_RTSENSOR,
	STORE_RTSENSOR_CONFIGURATION,
	LOAD_RTSENSOR_CONFIGURATION,
	LOAD_RTSENSOR_SAMPLES_INFO,
	LOAD_RTSENSOR_SAMPLES,
	LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION,
	CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR,
	SEND_NOTIFICATION;

	/**
	 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
	 * null, so check isReaderCommand first.
	 */
	static ReaderCommand fromName(String name) {
		return valueOf(name);
	}

	/**
	 * A linear scan over the constants that returns false for null or unknown names and never
	 * throws.
	 */
	static boolean isReaderCommand(String name) {
		for (ReaderCommand command : values()) {
			if (command.name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
