package rfid.reader;

/**
 * The reader's firmware text split at its first space: the release, then the build.
 */
public class FirmwareVersion {
	private final String release;
	private final String build;

	public FirmwareVersion(String release, String build) {
		this.release = release;
		this.build = build;
	}

	public String getRelease() {
		return release;
	}

	public String getBuild() {
		return build;
	}
}
