package rfid.reader;

/**
 * The Gen2 inventory settings of a source, each stored by the reader as its value: the session,
 * the Sel field of the Query and the inventoried flag targeted.
 */
public enum ReaderMode {
	SESSION_S0(0),
	SESSION_S1(1),
	SESSION_S2(2),
	SESSION_S3(3),
	SELECTED_ALL(0),
	SELECTED_NOT_SL(2),
	SELECTED_SL(3),
	TARGET_A(0),
	TARGET_B(1);

	private final int value;

	ReaderMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The mode among first..last whose value is given; the first when none matches.
	 */
	static ReaderMode fromValue(ReaderMode first, ReaderMode last, int value) {
		for (int i = first.ordinal(); i <= last.ordinal(); i++) {
			if (values()[i].value == value) {
				return values()[i];
			}
		}
		return first;
	}
}
