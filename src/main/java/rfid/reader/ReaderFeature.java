/*
 * Reader features, each with its own single-bit mask, so masks combine by OR.
 */
package rfid.reader;

public enum ReaderFeature {
	WP_1170E13(0x1),
	WP_1170X05(0x2);

	private final int mask;

	ReaderFeature(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}
}
