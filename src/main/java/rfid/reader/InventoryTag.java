package rfid.reader;

import java.util.Date;

/**
 * A tag reported by an inventory, or an inventory event carried as a placeholder tag with a
 * one-byte id of 0. It keeps what the plug-in reports of a tag: the id, the source and antenna,
 * the time, and the phase and RSSI when the inventory asked for them.
 */
public class InventoryTag {
	private final byte[] id;
	private final String sourceName;
	private final Date timestamp;
	private final String antennaName;
	private final byte[] phase;
	private final byte[] rssi;

	/**
	 * Throws when the id is missing or shorter than length.
	 */
	public InventoryTag(byte[] id, String sourceName, short length, TagType type, TagStatus status, Date timestamp,
			String antennaName, byte[] phase, byte[] rssi, String readPoint, short tagIndex, short optionMode,
			short optionResult, byte[] optionData) throws ReaderException {
		if (id == null || length < 0 || length > id.length) {
			throw new ReaderException("@ Invalid tag id");
		}
		this.id = id;
		this.sourceName = sourceName;
		this.timestamp = timestamp;
		this.antennaName = antennaName;
		this.phase = phase;
		this.rssi = rssi;
	}

	public InventoryTag(byte[] id, String sourceName, short length, TagType type, TagStatus status, Date timestamp,
			String antennaName, byte[] phase, short tagIndex, short optionMode, short optionResult,
			byte[] optionData) throws ReaderException {
		this(id, sourceName, length, type, status, timestamp, antennaName, phase, null, antennaName, tagIndex,
				optionMode, optionResult, optionData);
	}

	public InventoryTag(byte[] id, String sourceName, short length, TagStatus status, int eventCode) {
		this.id = id;
		this.sourceName = sourceName;
		this.timestamp = new Date();
		this.antennaName = null;
		this.phase = null;
		this.rssi = null;
	}

	public byte[] getId() {
		return id;
	}

	public String getSourceName() {
		return sourceName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getAntennaName() {
		return antennaName;
	}

	public byte[] getPhase() {
		return phase;
	}

	public byte[] getRssi() {
		return rssi;
	}
}
