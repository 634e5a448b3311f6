/*
 * Tag status with one value, DETECTED, the only constant defined.
 */
package rfid.reader;

public enum TagStatus {
	DETECTED
}
