// Stand-in for the RFID reader device, written for this project. It answers on a byte stream the
// frames that rfid.reader.RfidReader writes: a 10-byte header (marker, id, magic 0x5358, length),
// then AVPs [0][length][name][value], replies ending with the status AVP (name 2). The abort byte
// 0xAB ends a running inventory and is answered by 00 00 00 08 00 02 00 00. Its state (power,
// region, airlink profile, four sources with their antennas and parameters) changes with the set
// commands; its id and status are set by its keeper. The tags in its field answer reads, writes,
// locks, kills and inventories.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class ReaderDevice {
	private static final byte[] STATUS_OK = {0, 0, 0, 8, 0, 2, 0, 0};

	public String model = "R1";
	public String serial = "0001";
	public String readerId = "R1-0001";
	public int status = 0;
	public String firmware = "1.0.0 1";
	public int power = 100;
	public int minPower = 10;
	public int maxPower = 1000;
	public short region = 1;
	public short airlinkProfile = 21;
	/** Link state per antenna: 0 good, 1 poor, 2 bad. */
	public final Map<String, Integer> linkStates = new HashMap<>();
	public final List<StandInTag> tags = new ArrayList<>();
	/** Air time of one tag access (read, write, lock, kill), in ms. */
	public int tagAccessTime = 0;
	/** Pause between two passes of a continuous inventory, in ms. */
	public int inventoryCycle = 200;

	private final Map<String, Set<String>> sourceAntennas = new HashMap<>();
	private final Map<String, Map<Integer, Integer>> sourceParameters = new HashMap<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private Consumer<byte[]> output = bytes -> { };
	private Thread inventory;
	private volatile boolean inventoryRunning;

	public ReaderDevice() {
		for (int i = 0; i < 4; i++) {
			sourceAntennas.put("Source_" + i, new LinkedHashSet<>(List.of("Ant" + i)));
			sourceParameters.put("Source_" + i, new HashMap<>(Map.of(1, 1, 2, 4, 3, 0, 4, 0, 5, 0)));
			linkStates.put("Ant" + i, 0);
		}
	}

	/** Where the reader's bytes go: the link that carries them to the app. */
	public synchronized void setOutput(Consumer<byte[]> output) {
		this.output = output;
	}

	/** Takes bytes the app wrote; answers every complete frame and abort byte among them. */
	public synchronized void receive(byte[] bytes) {
		received.write(bytes, 0, bytes.length);
		byte[] buffer = received.toByteArray();
		int at = 0;
		while (at < buffer.length) {
			if (buffer[at] == (byte) 0xAB) {
				abort();
				at++;
			} else if (buffer[at] == (byte) 0x80 && buffer.length - at >= 10) {
				int length = ((buffer[at + 8] & 0xFF) << 8) | (buffer[at + 9] & 0xFF);
				if (buffer.length - at < length) {
					break;
				}
				answer(Arrays.copyOfRange(buffer, at, at + length));
				at += length;
			} else if (buffer[at] == (byte) 0x80) {
				break;
			} else {
				at++;
			}
		}
		received.reset();
		received.write(buffer, at, buffer.length - at);
	}

	private void abort() {
		inventoryRunning = false;
		Thread running = inventory;
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		inventory = null;
		send(STATUS_OK);
	}

	private void send(byte[] bytes) {
		output.accept(bytes);
	}

	private void answer(byte[] frame) {
		ByteBuffer in = ByteBuffer.wrap(frame);
		short id = in.getShort(2);
		in.position(10);
		Map<Integer, byte[]> avps = new HashMap<>();
		int command = -1;
		while (in.remaining() >= 6) {
			in.getShort();
			int length = in.getShort() & 0xFFFF;
			int name = in.getShort();
			byte[] value = new byte[length - 6];
			in.get(value);
			if (name == 1 && command < 0) {
				command = ByteBuffer.wrap(value).getShort();
			} else {
				avps.putIfAbsent(name, value);
			}
		}
		Reply reply = new Reply(id, command);
		reply.status(execute(command, avps, reply));
		send(reply.bytes());
	}

	private static String string(byte[] value) {
		return new String(value, 0, value.length - 1);
	}

	private static int integer(byte[] value) {
		return ByteBuffer.wrap(value).getInt();
	}

	private static short shortValue(byte[] value) {
		return ByteBuffer.wrap(value).getShort();
	}

	/** Runs one command and gives its status code; replies with data add their AVPs first. */
	private int execute(int command, Map<Integer, byte[]> avps, Reply reply) {
		String source = avps.containsKey(251) ? string(avps.get(251)) : null;
		if (source != null && !sourceAntennas.containsKey(source)) {
			return 104;
		}
		Integer password = avps.containsKey(115) ? integer(avps.get(115)) : null;
		switch (command) {
			case 0x70:
				reply.string(90, model).string(91, serial);
				return 0;
			case 124:
				reply.string(92, readerId);
				return 0;
			case 115:
				reply.integer(82, status);
				return 0;
			case 158:
				reply.string(118, firmware);
				return 0;
			case 0x65:
				reply.integer(150, power);
				return 0;
			case 0x64: {
				int level = integer(avps.get(150));
				if (level < minPower || level > maxPower) {
					return 183;
				}
				power = level;
				return 0;
			}
			case 129:
				reply.shortValue(81, region);
				return 0;
			case 0x72:
				region = shortValue(avps.get(81));
				return 0;
			case 162:
				reply.shortValue(119, airlinkProfile);
				return 0;
			case 0xA1:
				airlinkProfile = shortValue(avps.get(119));
				return 0;
			case 118: {
				Integer state = linkStates.get(string(avps.get(34)));
				if (state == null) {
					return 123;
				}
				reply.integer(86, state);
				return 0;
			}
			case 120:
				reply.shortValue(87, (short) (sourceAntennas.get(source).contains(string(avps.get(34))) ? 1 : 0));
				return 0;
			case 95:
			case 0x60: {
				String antenna = string(avps.get(34));
				if (!linkStates.containsKey(antenna)) {
					return 123;
				}
				if (command == 95) {
					sourceAntennas.get(source).add(antenna);
				} else {
					sourceAntennas.get(source).remove(antenna);
				}
				return 0;
			}
			case 0x8a:
				sourceParameters.get(source).put(integer(avps.get(106)), integer(avps.get(107)));
				return 0;
			case 139: {
				Integer value = sourceParameters.get(source).get(integer(avps.get(106)));
				if (value == null) {
					return 128;
				}
				reply.integer(107, value);
				return 0;
			}
			case 19:
				return inventory(source, avps, reply);
			case 150:
			case 151:
			case 152:
			case 153: {
				try {
					Thread.sleep(tagAccessTime);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				StandInTag tag = find(source, avps.get(17));
				if (tag == null) {
					return 202;
				}
				if (command == 153) {
					return tag.kill(password == null ? 0 : password);
				}
				if (command == 152) {
					return tag.lock(integer(avps.get(114)), password);
				}
				int bank = shortValue(avps.get(113));
				int address = shortValue(avps.get(78));
				if (command == 151) {
					return tag.write(bank, address, avps.get(77), password);
				}
				int length = shortValue(avps.get(80));
				byte[][] data = new byte[1][];
				int status = tag.read(bank, address, length, password, data);
				if (status == 0) {
					reply.bytes(77, data[0]);
					if (bank == StandInTag.EPC && address == 62 && tag.sensor != null) {
						tag.sensor.onTrigger(tag);
					}
				}
				return status;
			}
			default:
				return 127;
		}
	}

	/** A tag in the field, not killed, seen by one of the source's antennas, with this EPC. */
	private StandInTag find(String source, byte[] epc) {
		for (StandInTag tag : visible(source)) {
			if (Arrays.equals(tag.epc(), epc)) {
				return tag;
			}
		}
		return null;
	}

	private synchronized List<StandInTag> visible(String source) {
		List<StandInTag> found = new ArrayList<>();
		for (StandInTag tag : tags) {
			if (!tag.killed && sourceAntennas.get(source).contains(tag.antenna)) {
				found.add(tag);
			}
		}
		return found;
	}

	/**
	 * A single inventory answers its tags in the reply; a continuous one (flag 2) answers at once,
	 * then sends each pass's tags as bare AVPs until the abort byte.
	 */
	private int inventory(String source, Map<Integer, byte[]> avps, Reply reply) {
		int flags = shortValue(avps.get(103));
		byte[] mask = avps.get(17);
		int maskLength = shortValue(avps.get(80));
		int maskPosition = shortValue(avps.get(78));
		if ((flags & 2) == 0) {
			for (StandInTag tag : visible(source)) {
				if (matches(tag.epc(), mask, maskLength, maskPosition)) {
					tagAvps(source, tag, flags, reply);
				}
			}
			return 0;
		}
		if (inventoryRunning) {
			return 124;
		}
		inventoryRunning = true;
		inventory = new Thread(() -> {
			int index = 0;
			while (inventoryRunning) {
				for (StandInTag tag : visible(source)) {
					if (inventoryRunning && matches(tag.epc(), mask, maskLength, maskPosition)) {
						Reply avp = new Reply(index++, -1);
						tagAvps(source, tag, flags, avp);
						for (byte[] one : avp.avps) {
							send(one);
						}
					}
				}
				try {
					Thread.sleep(inventoryCycle);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "StandInInventory");
		inventory.start();
		return 0;
	}

	/** The EPC bits from maskPosition on start with the first maskLength bits of mask. */
	static boolean matches(byte[] epc, byte[] mask, int maskLength, int maskPosition) {
		for (int i = 0; i < maskLength; i++) {
			int bit = maskPosition + i;
			if (bit / 8 >= epc.length || i / 8 >= mask.length) {
				return false;
			}
			if (((epc[bit / 8] >> (7 - bit % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1)) {
				return false;
			}
		}
		return true;
	}

	private void tagAvps(String source, StandInTag tag, int flags, Reply reply) {
		byte[] epc = tag.epc();
		if ((flags & 8) == 0) {
			long now = System.currentTimeMillis();
			reply.string(251, source).string(34, tag.antenna)
					.bytes(16, ByteBuffer.allocate(8).putInt((int) (now / 1000)).putInt((int) (now % 1000) * 1000).array())
					.shortValue(18, (short) 3).shortValue(15, (short) epc.length);
		}
		reply.bytes(17, epc);
		if ((flags & 1) != 0) {
			reply.shortValue(122, (short) reply.id);
		}
		if ((flags & 0x10) != 0) {
			reply.shortValue(80, (short) 0);
		}
		if ((flags & 0x40) != 0) {
			reply.bytes(124, new byte[4]);
		}
		if ((flags & 0x100) != 0) {
			reply.bytes(125, ByteBuffer.allocate(2).putShort((short) (-40 - 10 * linkStates.get(tag.antenna))).array());
		}
	}

	/** A reply frame in the making: header, command AVP, the AVPs added, then the status. */
	private static final class Reply {
		final int id;
		final int command;
		final List<byte[]> avps = new ArrayList<>();

		Reply(int id, int command) {
			this.id = id;
			this.command = command;
		}

		Reply bytes(int name, byte[] value) {
			avps.add(ByteBuffer.allocate(6 + value.length).putShort((short) 0).putShort((short) (6 + value.length))
					.putShort((short) name).put(value).array());
			return this;
		}

		Reply string(int name, String value) {
			return bytes(name, (value + "\0").getBytes());
		}

		Reply integer(int name, int value) {
			return bytes(name, ByteBuffer.allocate(4).putInt(value).array());
		}

		Reply shortValue(int name, short value) {
			return bytes(name, ByteBuffer.allocate(2).putShort(value).array());
		}

		void status(int code) {
			shortValue(2, (short) code);
		}

		byte[] bytes() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int length = 18;
			for (byte[] avp : avps) {
				length += avp.length;
			}
			ByteBuffer header = ByteBuffer.allocate(18).putShort((short) 1).putShort((short) id).putInt(0x5358)
					.putShort((short) length).putShort((short) 0).putShort((short) 8).putShort((short) 1)
					.putShort((short) command);
			out.write(header.array(), 0, 18);
			for (byte[] avp : avps) {
				out.write(avp, 0, avp.length);
			}
			return out.toByteArray();
		}
	}
}
