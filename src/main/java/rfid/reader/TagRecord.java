package rfid.reader;

import java.util.Date;

/**
 * A tag as the reader reports it, or as a caller names it for a tag command: its id (the EPC,
 * also called UID), the inventory source that reaches it and the read point it was seen on, plus
 * what an inventory adds (time, index, phase, RSSI and the result of a read option).
 */
public class TagRecord {

	public enum MemoryBank {
		RESERVED(0),
		EPC(1),
		TID(2),
		USER(3);

		private final int value;

		MemoryBank(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public int getCode() {
			return value;
		}
	}

	private final byte[] id;
	private final short length;
	private final InventorySource source;
	private final String antennaName;
	private final Date timestamp;
	private final short tagIndex;
	private final byte[] phase;
	private final byte[] rssi;
	private final short optionMode;
	private final short optionResult;
	private final byte[] optionData;

	public TagRecord(byte[] id, short length, InventorySource source, String antennaName) throws ReaderException {
		this(id, TagType.TYPE_3, length, source, antennaName, (short) 0, null, null, null, null, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName) throws ReaderException {
		this(id, type, length, source, antennaName, (short) 0, null, null, null, null, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, Date timestamp) throws ReaderException {
		this(id, type, length, source, antennaName, (short) 0, null, null, null, timestamp, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, short tagIndex) throws ReaderException {
		this(id, type, length, source, antennaName, tagIndex, null, null, null, null, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, short tagIndex,
			byte[] filterData, Date timestamp) throws ReaderException {
		this(id, type, length, source, antennaName, tagIndex, filterData, null, null, timestamp, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, short tagIndex,
			byte[] filterData, byte[] phase, Date timestamp) throws ReaderException {
		this(id, type, length, source, antennaName, tagIndex, filterData, phase, null, timestamp, (short) 0, (short) 0, null);
	}

	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, short tagIndex,
			byte[] filterData, byte[] phase, byte[] rssi, Date timestamp) throws ReaderException {
		this(id, type, length, source, antennaName, tagIndex, filterData, phase, rssi, timestamp, (short) 0, (short) 0, null);
	}

	/**
	 * Throws when the id is missing or shorter than length, since such a tag cannot be addressed.
	 */
	public TagRecord(byte[] id, TagType type, short length, InventorySource source, String antennaName, short tagIndex,
			byte[] filterData, byte[] phase, byte[] rssi, Date timestamp, short optionMode, short optionResult,
			byte[] optionData) throws ReaderException {
		if (id == null || length < 0 || length > id.length) {
			throw new ReaderException("@ Invalid tag id");
		}
		this.id = id;
		this.length = length;
		this.source = source;
		this.antennaName = antennaName;
		this.timestamp = timestamp;
		this.tagIndex = tagIndex;
		this.phase = phase;
		this.rssi = rssi;
		this.optionMode = optionMode;
		this.optionResult = optionResult;
		this.optionData = optionData;
	}

	public byte[] getId() {
		return id;
	}

	public byte[] getUid() {
		return id;
	}

	public short getLength() {
		return length;
	}

	public short getUidLength() {
		return length;
	}

	/**
	 * The inventory source that reaches the tag; with getAntennaName, enough to name the tag again.
	 */
	public InventorySource getInventorySource() {
		return source;
	}

	/**
	 * The read point (antenna) the tag was seen on or is addressed through.
	 */
	public String getAntennaName() {
		return antennaName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public short getTagIndex() {
		return tagIndex;
	}

	public byte[] getPhase() {
		return phase;
	}

	public byte[] getRssi() {
		return rssi;
	}

	public short getOptionMode() {
		return optionMode;
	}

	public short getOptionResult() {
		return optionResult;
	}

	public byte[] getOptionData() {
		return optionData;
	}
}
