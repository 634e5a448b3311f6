/*
 * Wraps a protocol id code as a value type. The named constants cover codes 0 to 21, and the
 * public constructor can wrap any other short code as well.
 */
package rfid.reader;

/**
 * The airlink profile (protocol id) by the code the reader stores. Profiles are equal when their
 * codes are, so one read back from the reader equals the named constant.
 */
public final class AirlinkProfile {
	public static final AirlinkProfile DSB_ASK_FM0_TX10RX40 = new AirlinkProfile((short) 0);
	public static final AirlinkProfile DSB_ASK_FM0_TX40RX40 = new AirlinkProfile((short) 1);
	public static final AirlinkProfile DSB_ASK_FM0_TX40RX160 = new AirlinkProfile((short) 2);
	public static final AirlinkProfile DSB_ASK_FM0_TX160RX400 = new AirlinkProfile((short) 3);
	public static final AirlinkProfile DSB_ASK_M2_TX40RX160 = new AirlinkProfile((short) 4);
	public static final AirlinkProfile PR_ASK_M4_TX40RX250 = new AirlinkProfile((short) 5);
	public static final AirlinkProfile PR_ASK_M4_TX40RX300 = new AirlinkProfile((short) 6);
	public static final AirlinkProfile PR_ASK_M2_TX40RX250 = new AirlinkProfile((short) 7);
	public static final AirlinkProfile DSB_ASK_M4_TX40RX256 = new AirlinkProfile((short) 8);
	public static final AirlinkProfile PR_ASK_M4_TX40RX320 = new AirlinkProfile((short) 9);
	public static final AirlinkProfile PR_ASK_FM0_TX40RX640 = new AirlinkProfile((short) 10);
	public static final AirlinkProfile PR_ASK_M4_TX80RX320 = new AirlinkProfile((short) 11);
	public static final AirlinkProfile PR_ASK_M4_TX40RX256 = new AirlinkProfile((short) 12);
	public static final AirlinkProfile DSB_ASK_M8_TX40RX256 = new AirlinkProfile((short) 13);
	public static final AirlinkProfile PR_ASK_M2_TX133RX640 = new AirlinkProfile((short) 14);
	public static final AirlinkProfile PR_ASK_M2_TX50RX320 = new AirlinkProfile((short) 15);
	public static final AirlinkProfile PR_ASK_M4_TX50RX320 = new AirlinkProfile((short) 16);
	public static final AirlinkProfile PR_ASK_M4_TX50RX250 = new AirlinkProfile((short) 17);
	public static final AirlinkProfile PR_ASK_M1_TX133RX640 = new AirlinkProfile((short) 18);
	public static final AirlinkProfile PR_ASK_M2_TX66RX320 = new AirlinkProfile((short) 19);
	public static final AirlinkProfile PR_ASK_M8_TX50RX160 = new AirlinkProfile((short) 20);
	public static final AirlinkProfile PR_ASK_M4_TX133RX640 = new AirlinkProfile((short) 21);

	/**
	 * Held as a short, which getCode widens to int, so negative codes stay negative; for example,
	 * (short) -1 gives -1.
	 */
	private final short code;

	/**
	 * There is no range check, so any short is accepted, and a code outside 0 to 21 matches no
	 * named constant.
	 */
	public AirlinkProfile(short code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false; no subclass can exist
		// because the class is final.
		return other instanceof AirlinkProfile && ((AirlinkProfile) other).code == code;
	}

	@Override
	public int hashCode() {
		// Returning the code keeps hashCode consistent with equals, so profiles work as HashMap
		// keys; for example, new AirlinkProfile((short) 5) and PR_ASK_M4_TX40RX250 both hash to 5
		// and are equal.
		return code;
	}
}
