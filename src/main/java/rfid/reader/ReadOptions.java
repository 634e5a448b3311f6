/*
 * Describes one extra operation for an inventory to run on each tag: a mode, the memory bank, an
 * offset and length, data bytes and an access password. createDefault is the only way to get an
 * instance, and it gives mode NONE on the EPC bank with offset and length 0, an empty data array
 * and password 0.
 */
package rfid.reader;

/**
 * What an inventory does to each tag it finds besides reporting it. Only the default, no
 * operation, is offered.
 */
public final class ReadOptions {

	/**
	 * Each mode carries the short code that getCode returns, from NONE at 0 to G2WRITE at 2.
	 */
	public enum ReadMode {
		NONE((short) 0),
		G2READ((short) 1),
		G2WRITE((short) 2);

		private final short code;

		ReadMode(short code) {
			this.code = code;
		}

		public short getCode() {
			return code;
		}
	}

	private final ReadMode readMode;
	private final TagRecord.MemoryBank memoryBank;
	private final short offset;
	private final short length;
	private final byte[] data;
	private final int accessPassword;

	/**
	 * Private, so every instance comes from createDefault.
	 */
	private ReadOptions(ReadMode readMode, TagRecord.MemoryBank memoryBank, short offset, short length, byte[] data, int accessPassword) {
		this.readMode = readMode;
		this.memoryBank = memoryBank;
		this.offset = offset;
		this.length = length;
		this.data = data;
		this.accessPassword = accessPassword;
	}

	public static ReadOptions createDefault() {
		return new ReadOptions(ReadMode.NONE, TagRecord.MemoryBank.EPC, (short) 0, (short) 0, new byte[0], 0);
	}

	public ReadMode getReadMode() {
		return readMode;
	}

	public TagRecord.MemoryBank getMemoryBank() {
		return memoryBank;
	}

	public short getOffset() {
		return offset;
	}

	public short getLength() {
		return length;
	}

	/**
	 * Returns the stored array itself, so changes made to it by a caller show through this object.
	 */
	public byte[] getData() {
		return data;
	}

	public int getAccessPassword() {
		return accessPassword;
	}
}
