package rfid.reader;

import java.util.Date;

/**
 * A tag reported by an inventory, or an inventory event carried as a placeholder tag with a
 * one-byte id of 0 and the event's code.
 */
public class InventoryTag {
	private final byte[] id;
	private final String sourceName;
	private final short length;
	private final TagType type;
	private final TagStatus status;
	private final Date timestamp;
	private final String antennaName;
	private final byte[] phase;
	private final byte[] rssi;
	private final String readPoint;
	private final short tagIndex;
	private final short optionMode;
	private final short optionResult;
	private final byte[] optionData;
	private final int eventCode;

	public InventoryTag(byte[] id, String sourceName, short length, TagType type, TagStatus status, Date timestamp,
			String antennaName, byte[] phase, byte[] rssi, String readPoint, short tagIndex, short optionMode,
			short optionResult, byte[] optionData) throws ReaderException {
		if (id == null || length < 0 || length > id.length) {
			throw new ReaderException("@ Invalid tag id");
		}
		this.id = id;
		this.sourceName = sourceName;
		this.length = length;
		this.type = type;
		this.status = status;
		this.timestamp = timestamp;
		this.antennaName = antennaName;
		this.phase = phase;
		this.rssi = rssi;
		this.readPoint = readPoint;
		this.tagIndex = tagIndex;
		this.optionMode = optionMode;
		this.optionResult = optionResult;
		this.optionData = optionData;
		this.eventCode = 0;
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
		this.length = length;
		this.type = TagType.TYPE_3;
		this.status = status;
		this.timestamp = new Date();
		this.antennaName = null;
		this.phase = null;
		this.rssi = null;
		this.readPoint = null;
		this.tagIndex = 0;
		this.optionMode = 0;
		this.optionResult = 0;
		this.optionData = null;
		this.eventCode = eventCode;
	}

	public byte[] getId() {
		return id;
	}

	public String getSourceName() {
		return sourceName;
	}

	public short getLength() {
		return length;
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

	public short getTagIndex() {
		return tagIndex;
	}

	public int getEventCode() {
		return eventCode;
	}
}
