// Stand-in for an RFID sensor tag, written for this project: the real-time (RT) sensor behind a
// stand-in tag's mailbox, with the internal memory that tagreader.TagOperations documents.
package standin;

import java.util.Arrays;

/**
 * A temperature logger. Its raw samples are the fixed-point codes of its temperature, so the
 * SAMPLES and TEMPERATURES areas hold the same words. While running it takes a sample at the
 * start and then every SAMPLE PERIOD ms of wall time, up to MAX SAMPLES (or the capacity of 256);
 * the samples due are recorded when the next command arrives.
 *
 * <p>The host builds the StandInTag with a user bank of at least USER_BANK_SIZE (0x19A) bytes,
 * holding the serial number at 0xA2 and the manufacturer data at 0x198 (2 bytes each), and an EPC
 * bank of at least EPC_BANK_SIZE (66) bytes, since the trigger is a 4-byte read at EPC byte 62;
 * then it sets tag.sensor to a SensorTag.
 */
public class SensorTag implements StandInTag.Sensor {
	public static final int USER_BANK_SIZE = 0x19A;
	public static final int EPC_BANK_SIZE = 66;

	private static final int TYPE = 0x00, COUNT = 0x01, CAPACITY = 0x02, TEMPERATURE = 0x03, STATE = 0x04,
			START_TIME = 0x05, SAMPLE_PERIOD = 0x08, MAX_SAMPLES = 0x0A, BIN_LIMIT_COUNT = 0x0B, BIN_LIMITS = 0x0C,
			CONFIGURATION_END = 0x14, BIN_COUNTERS = 0x14, SAMPLES = 0x100, TEMPERATURES = 0x200, SIZE = 0x300;
	private static final int SAMPLE_CAPACITY = 0x100, MAX_BIN_LIMITS = 7;
	private static final int IDLE = 0, RUNNING = 1, STOPPED = 2, START = 1, STOP = 2, RESET = 3;
	/** The reply data runs from user byte 8 and must end before the serial number at 0xA2. */
	private static final int DATA_END = 0xA2;

	private final int[] memory = new int[SIZE];
	private long startMillis;

	/**
	 * type is what TYPE reads (the sensorType the reader must ask for), temperature the degC it
	 * measures (kept within -127 to 127.96875), samplePeriodMillis the SAMPLE PERIOD until the
	 * reader stores another.
	 */
	public SensorTag(int type, double temperature, int samplePeriodMillis) {
		if (samplePeriodMillis < 1) {
			throw new IllegalArgumentException("samplePeriodMillis must be at least 1");
		}
		memory[TYPE] = type & 0xFFFF;
		memory[CAPACITY] = SAMPLE_CAPACITY;
		memory[TEMPERATURE] = encode(temperature);
		memory[SAMPLE_PERIOD] = samplePeriodMillis >>> 16;
		memory[SAMPLE_PERIOD + 1] = samplePeriodMillis & 0xFFFF;
	}

	/** Runs the command at user byte 0 and puts the reply [sequence, 0xAC or 0xFC] at byte 6. */
	@Override
	public synchronized void onTrigger(StandInTag tag) {
		byte[] user = tag.banks[StandInTag.USER];
		if (user == null || user.length < 8) {
			return;
		}
		int command = user[1] & 0xFF;
		int address = word(user, 2);
		int length = word(user, 4);
		record();
		boolean ok = length > 0 && 8 + 2 * length <= Math.min(user.length, DATA_END)
				&& (command == 0x12 ? read(user, address, length) : command == 0x13 && write(user, address, length));
		user[6] = user[0];
		user[7] = (byte) (ok ? 0xAC : 0xFC);
	}

	private boolean read(byte[] user, int address, int length) {
		if (address + length > SIZE) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			user[8 + 2 * i] = (byte) (memory[address + i] >> 8);
			user[9 + 2 * i] = (byte) memory[address + i];
		}
		return true;
	}

	/** Only STATE, START TIME and, while not running, the configuration can be written. */
	private boolean write(byte[] user, int address, int length) {
		int end = address + length;
		if (address < STATE || end > CONFIGURATION_END || memory[STATE] == RUNNING && end > START_TIME + 2) {
			return false;
		}
		boolean control = address == STATE;
		int command = control ? word(user, 8) : 0;
		if (control && (command < START || command > RESET)) {
			return false;
		}
		int state = memory[STATE];
		if (control && command == START && state == RUNNING) {
			return true;
		}
		for (int i = 0; i < length; i++) {
			memory[address + i] = word(user, 8 + 2 * i);
		}
		if (control) {
			if (command == STOP) {
				memory[STATE] = state == IDLE ? IDLE : STOPPED;
				return true;
			}
			clearLog();
			if (command == RESET) {
				memory[START_TIME] = 0;
				memory[START_TIME + 1] = 0;
				memory[STATE] = IDLE;
			} else {
				startMillis = System.currentTimeMillis();
				memory[STATE] = RUNNING;
				record();
			}
		}
		return true;
	}

	/** Records the samples due since the start, while running. */
	private void record() {
		if (memory[STATE] != RUNNING) {
			return;
		}
		long period = Math.max(1, ((long) memory[SAMPLE_PERIOD] << 16) | memory[SAMPLE_PERIOD + 1]);
		int limit = memory[MAX_SAMPLES] == 0 ? SAMPLE_CAPACITY : Math.min(memory[MAX_SAMPLES], SAMPLE_CAPACITY);
		long due = Math.min(limit, (System.currentTimeMillis() - startMillis) / period + 1);
		int bin = 0;
		while (bin < Math.min(memory[BIN_LIMIT_COUNT], MAX_BIN_LIMITS) && decode(memory[TEMPERATURE]) >= decode(memory[BIN_LIMITS + bin])) {
			bin++;
		}
		while (memory[COUNT] < due) {
			memory[SAMPLES + memory[COUNT]] = memory[TEMPERATURE];
			memory[TEMPERATURES + memory[COUNT]] = memory[TEMPERATURE];
			memory[BIN_COUNTERS + bin]++;
			memory[COUNT]++;
		}
	}

	private void clearLog() {
		memory[COUNT] = 0;
		Arrays.fill(memory, BIN_COUNTERS, BIN_COUNTERS + MAX_BIN_LIMITS + 1, 0);
		Arrays.fill(memory, SAMPLES, SIZE, 0);
	}

	private static int word(byte[] bytes, int at) {
		return (bytes[at] & 0xFF) << 8 | (bytes[at + 1] & 0xFF);
	}

	/** Fixed point: integer part in the top bits (-n stored as 255 - n), 1/32 degC in the low 5 bits. */
	private static int encode(double degrees) {
		double clamped = Math.max(-127, Math.min(127 + 31 / 32.0, degrees));
		int integer = (int) Math.floor(clamped);
		int fraction = (int) Math.round((clamped - integer) * 32);
		if (fraction == 32) {
			integer++;
			fraction = 0;
		}
		return (integer < 0 ? integer + 255 : integer) << 5 | fraction;
	}

	private static double decode(int code) {
		int integer = code >> 5;
		return (integer > 127 ? integer - 255 : integer) + (code & 31) / 32.0;
	}
}
