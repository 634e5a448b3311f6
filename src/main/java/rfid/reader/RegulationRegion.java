/*
 * Pairs each region constant with the int code that getValue returns, which equals the number in
 * its name. The regulation names are aliases for these constants, so FCC_US == REGION_3 and
 * FCC_US.getValue() is 3.
 */
package rfid.reader;

/**
 * The reader's regulatory regions by the code it stores (1 to 23, no 9), and the regulations by
 * name, each one of those regions.
 */
public enum RegulationRegion {
	REGION_1(1),
	REGION_2(2),
	REGION_3(3),
	REGION_4(4),
	REGION_5(5),
	REGION_6(6),
	REGION_7(7),
	REGION_8(8),
	REGION_10(10),
	REGION_11(11),
	REGION_12(12),
	REGION_13(13),
	REGION_14(14),
	REGION_15(15),
	REGION_16(16),
	REGION_17(17),
	REGION_18(18),
	REGION_19(19),
	REGION_20(20),
	REGION_21(21),
	REGION_22(22),
	/**
	 * REGION_23 is the only region with no named alias below.
	 */
	REGION_23(23);

	/**
	 * These aliases are static fields, not enum constants: values() and valueOf know only the
	 * REGION_n names, and ETSI_302208.name() gives "REGION_1".
	 */
	public static final RegulationRegion ETSI_302208 = REGION_1;
	public static final RegulationRegion ETSI_300220 = REGION_2;
	public static final RegulationRegion FCC_US = REGION_3;
	public static final RegulationRegion MALAYSIA = REGION_4;
	public static final RegulationRegion JAPAN = REGION_5;
	public static final RegulationRegion KOREA = REGION_6;
	public static final RegulationRegion AUSTRALIA = REGION_7;
	public static final RegulationRegion CHINA = REGION_8;
	public static final RegulationRegion TAIWAN = REGION_10;
	public static final RegulationRegion SINGAPORE = REGION_11;
	public static final RegulationRegion BRAZIL = REGION_12;
	/**
	 * The three Japan standards each have their own code (13, 14 and 18), apart from JAPAN at 5.
	 */
	public static final RegulationRegion JAPAN_STD_T106 = REGION_13;
	public static final RegulationRegion JAPAN_STD_T107 = REGION_14;
	public static final RegulationRegion PERU = REGION_15;
	public static final RegulationRegion SOUTH_AFRICA = REGION_16;
	public static final RegulationRegion CHILE = REGION_17;
	public static final RegulationRegion JAPAN_STD_T106_L = REGION_18;
	public static final RegulationRegion HONG_KONG = REGION_19;
	public static final RegulationRegion INDONESIA = REGION_20;
	public static final RegulationRegion ISRAEL = REGION_21;
	public static final RegulationRegion RUSSIA = REGION_22;

	/**
	 * Value is ordinal + 1 up to REGION_8 and ordinal + 2 from REGION_10 on, so REGION_10 has
	 * ordinal 8.
	 */
	private final int value;

	RegulationRegion(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
