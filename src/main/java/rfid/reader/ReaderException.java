package rfid.reader;

/**
 * A reader failure. The reason is the message: status texts start with "@", and RfidPlugin tells
 * communication errors from the others by the words in it.
 */
public class ReaderException extends Exception {

	public ReaderException() {
		this("@ CommERR[Timeout]");
	}

	public ReaderException(String reason) {
		super(reason);
	}

	public String getReason() {
		return getMessage();
	}
}
