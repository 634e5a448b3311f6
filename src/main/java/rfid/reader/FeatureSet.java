package rfid.reader;

/**
 * The reader features this library was built with, one bit per ReaderFeature. None is enabled, so
 * the WP_1170 flags and events stay off.
 */
public final class FeatureSet {
	private static final FeatureSet INSTANCE = new FeatureSet(0);

	private final int features;

	private FeatureSet(int features) {
		this.features = features;
	}

	public static FeatureSet getInstance() {
		return INSTANCE;
	}

	/**
	 * True when any feature in mask is enabled.
	 */
	public boolean isSupported(int mask) {
		return (features & mask) != 0;
	}
}
