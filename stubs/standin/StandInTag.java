// Stand-in for an EPC Gen2 tag in the field of the stand-in reader, written for this project:
// four memory banks, the lock state of the five lockable fields, and an optional sensor inside.
package standin;

import java.util.Arrays;

public class StandInTag {
	public static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;

	/** Lock actions, as in the lock payload: 0 open, 1 permanently open, 2 password, 3 permanently locked. */
	private final int[] lockActions = new int[5];
	final byte[][] banks = new byte[4][];
	final String antenna;
	boolean killed;
	/** Handles mailbox commands when the tag is a sensor; null for a plain tag. */
	public Sensor sensor;

	/**
	 * The EPC bank is CRC, PC (EPC length in words) and the EPC; the reserved bank holds the kill
	 * and access passwords.
	 */
	public StandInTag(byte[] epc, String antenna, int killPassword, int accessPassword, byte[] tid, byte[] user, int epcBankSize) {
		this.antenna = antenna;
		banks[RESERVED] = new byte[8];
		putInt(banks[RESERVED], 0, killPassword);
		putInt(banks[RESERVED], 4, accessPassword);
		banks[EPC] = new byte[Math.max(4 + epc.length, epcBankSize)];
		int pc = (epc.length / 2) << 11;
		banks[EPC][2] = (byte) (pc >> 8);
		banks[EPC][3] = (byte) pc;
		System.arraycopy(epc, 0, banks[EPC], 4, epc.length);
		banks[TID] = tid;
		banks[USER] = user;
	}

	/** Puts data into a bank at a byte address, as the tag's maker would. */
	public void load(int bank, int address, byte[] data) {
		System.arraycopy(data, 0, banks[bank], address, data.length);
	}

	/** The EPC, as long as the PC word says. */
	public byte[] epc() {
		int words = (banks[EPC][2] & 0xFF) >> 3;
		return Arrays.copyOfRange(banks[EPC], 4, Math.min(banks[EPC].length, 4 + words * 2));
	}

	public String antenna() {
		return antenna;
	}

	int accessPassword() {
		return getInt(banks[RESERVED], 4);
	}

	int killPassword() {
		return getInt(banks[RESERVED], 0);
	}

	/** The lock field of a bank's data: kill password 0, access password 1, EPC 2, TID 3, user 4. */
	private int field(int bank, int address) {
		return bank == RESERVED ? (address < 4 ? 0 : 1) : bank + 1;
	}

	/**
	 * Password fields need the access password to be read once locked; the other banks are always
	 * readable, but a wrong password given fails, as its access does. Returns the reader status
	 * code: 0, 205 bad address or 209 locked.
	 */
	int read(int bank, int address, int length, Integer password, byte[][] out) {
		if (bank < 0 || bank > 3 || address < 0 || address + length > banks[bank].length) {
			return 205;
		}
		if (password != null && !secured(password)
				|| bank == RESERVED && lockActions[field(bank, address)] >= 2 && !secured(password)) {
			return 209;
		}
		out[0] = Arrays.copyOfRange(banks[bank], address, address + length);
		return 0;
	}

	/** Status 0, 205 bad address or 209 locked. */
	int write(int bank, int address, byte[] data, Integer password) {
		if (bank < 0 || bank > 3 || address < 0 || address + data.length > banks[bank].length) {
			return 205;
		}
		int action = lockActions[field(bank, address)];
		if (action == 3 || password != null && !secured(password) || action == 2 && !secured(password)) {
			return 209;
		}
		System.arraycopy(data, 0, banks[bank], address, data.length);
		return 0;
	}

	/**
	 * Applies a 20-bit lock payload: mask bits 19-10, action bits 9-0, two bits per field from the
	 * kill password down to the user bank. A tag with an access password must be given it.
	 */
	int lock(int payload, Integer password) {
		if (accessPassword() != 0 && !secured(password)) {
			return 209;
		}
		for (int f = 0; f < 5; f++) {
			int shift = 8 - 2 * f;
			if (((payload >> (10 + shift)) & 3) != 0) {
				if (lockActions[f] == 3 || lockActions[f] == 1) {
					return 209;
				}
				lockActions[f] = (payload >> shift) & 3;
			}
		}
		return 0;
	}

	/** Status 0, or 213 when the password is 0 or not the kill password. */
	int kill(int password) {
		if (password == 0 || password != killPassword()) {
			return 213;
		}
		killed = true;
		return 0;
	}

	private boolean secured(Integer password) {
		return password != null && password == accessPassword();
	}

	static int getInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	static void putInt(byte[] b, int at, int value) {
		b[at] = (byte) (value >> 24);
		b[at + 1] = (byte) (value >> 16);
		b[at + 2] = (byte) (value >> 8);
		b[at + 3] = (byte) value;
	}

	/** A sensor behind the tag's mailbox in the user bank. */
	public interface Sensor {
		/** Called when the reader has read the EPC bank at byte 62, the mailbox's trigger. */
		void onTrigger(StandInTag tag);
	}
}
