package rfid.reader;

/**
 * An antenna's link as getLinkState reads it: code 0 good, 1 poor, 2 bad.
 */
public enum AntennaStatus {
	GOOD,
	POOR,
	BAD
}
