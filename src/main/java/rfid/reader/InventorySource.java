package rfid.reader;

/**
 * One of the reader's four logical sources: a set of read points (antennas) with the Gen2
 * inventory settings they share. Every call goes to the reader; the source keeps no state but its
 * name.
 */
public class InventorySource {

	/** Source parameter ids, sent with setSourceParameter and getSourceParameter. */
	static final int PARAM_READ_CYCLE = 1;
	static final int PARAM_Q = 2;
	static final int PARAM_SESSION = 3;
	static final int PARAM_SELECTED = 4;
	static final int PARAM_TARGET = 5;

	private final RfidReader reader;
	private final String name;

	public InventorySource(RfidReader reader, String name) {
		this.reader = reader;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getQ() throws ReaderException {
		return reader.getSourceParameter(name, PARAM_Q);
	}

	public void setQ(int q) throws ReaderException {
		reader.setSourceParameter(name, PARAM_Q, q);
	}

	public ReaderMode getSession() throws ReaderException {
		return ReaderMode.fromValue(ReaderMode.SESSION_S0, ReaderMode.SESSION_S3, reader.getSourceParameter(name, PARAM_SESSION));
	}

	public void setSession(ReaderMode session) throws ReaderException {
		reader.setSourceParameter(name, PARAM_SESSION, session.getValue());
	}

	public ReaderMode getSelected() throws ReaderException {
		return ReaderMode.fromValue(ReaderMode.SELECTED_ALL, ReaderMode.SELECTED_SL, reader.getSourceParameter(name, PARAM_SELECTED));
	}

	public void setSelected(ReaderMode selected) throws ReaderException {
		reader.setSourceParameter(name, PARAM_SELECTED, selected.getValue());
	}

	public ReaderMode getTarget() throws ReaderException {
		return ReaderMode.fromValue(ReaderMode.TARGET_A, ReaderMode.TARGET_B, reader.getSourceParameter(name, PARAM_TARGET));
	}

	public void setTarget(ReaderMode target) throws ReaderException {
		reader.setSourceParameter(name, PARAM_TARGET, target.getValue());
	}

	public int getReadCycle() throws ReaderException {
		return reader.getSourceParameter(name, PARAM_READ_CYCLE);
	}

	public void setReadCycle(int readCycle) throws ReaderException {
		reader.setSourceParameter(name, PARAM_READ_CYCLE, readCycle);
	}

	/**
	 * The reader answers 1 for a read point of this source and 0 for any other.
	 */
	public boolean hasAntenna(String antenna) throws ReaderException {
		return reader.getReadPointStatus(name, antenna) != 0;
	}

	public void addAntenna(String antenna) throws ReaderException {
		reader.addReadPoint(name, antenna);
	}

	public void removeAntenna(String antenna) throws ReaderException {
		reader.removeReadPoint(name, antenna);
	}

	public byte[] readMemory(TagRecord tag, short bank, short address, short length) throws ReaderException {
		return reader.readTagData(name, tag, bank, address, length);
	}

	public byte[] readMemory(TagRecord tag, short bank, short address, short length, int accessPassword) throws ReaderException {
		return reader.readTagData(name, tag, bank, address, length, accessPassword);
	}

	public void writeMemory(TagRecord tag, short bank, short address, short length, byte[] data) throws ReaderException {
		reader.writeTagData(name, tag, bank, address, length, data);
	}

	public void writeMemory(TagRecord tag, short bank, short address, short length, byte[] data, int accessPassword) throws ReaderException {
		reader.writeTagData(name, tag, bank, address, length, data, accessPassword);
	}

	public void lockTag(TagRecord tag, int payload) throws ReaderException {
		reader.lockTag(name, tag, payload);
	}

	public void lockTagWithPassword(TagRecord tag, int payload, int accessPassword) throws ReaderException {
		reader.lockTag(name, tag, payload, accessPassword);
	}

	public void killTag(TagRecord tag, int password) throws ReaderException {
		reader.killTag(name, tag, password);
	}

	/**
	 * Starts an inventory of this source; the tags go to the reader's inventory listeners. See
	 * RfidReader.eventInventoryTag for the flags.
	 */
	public boolean eventInventoryTag(byte[] mask, short maskLength, short maskPosition, short flags) throws ReaderException {
		return reader.eventInventoryTag(name, mask, maskLength, maskPosition, flags);
	}
}
