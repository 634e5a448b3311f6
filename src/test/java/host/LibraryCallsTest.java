/*
 * Calls reader and tag library code directly rather than through plug-in method lines. Tag tests
 * first run call-file lines that define the reader's identity, its tags and a Bluetooth link at a
 * fixed address, then open an RfidReader over an RFCOMM socket to that address and wrap EPCs as
 * TagRecords on Source_0 and Ant0. Each of these tests disconnects the reader at the end. Frame
 * checks, the beeper thread and telemetry need no reader.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import app.telemetry.TelemetryClient;
import common.ClientSettings;
import common.HostTelemetryService;
import common.TelemetryData;
import rfid.reader.InventorySource;
import rfid.reader.RfidReader;
import rfid.reader.TagRecord;
import tagreader.BeepPlayer;
import tagreader.ByteUtils;
import tagreader.SealState;
import tagreader.TagConfig;
import tagreader.TagVerifier;
import tasks.Task;

/**
 * The library calls the app makes itself: seals, tag checks and the passive sensor's temperature
 * against tags of the stand-in reader, the beeper and telemetry.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	/** A type A seal's UID, less its last byte; its mirror starts AA AA. */
	private static final String SEAL = "300EFE2F94D01C05000000";
	/**
	 * The seal UID with its first two bytes replaced by AA AA; sealPair gives this mirror tag the
	 * close byte.
	 */
	private static final String MIRROR = "AAAAFE2F94D01C05000000";

	/** Seal bytes: 80 sealed, 00 tampered, 40 RF overpower. */
	private static String sealPair(String last, String open, String close) {
		// Returns one or two tag lines joined by a newline, which connectedReader splits. The seal
		// tag holds the open byte under memory key 1:64, serial 5A5A under 3:162 and access value
		// 00000042. The mirror, left out when close is null, holds only the close byte. For
		// example, sealPair("02", "80", "00") pairs SEAL02 holding 80 with MIRROR02 holding 00.
		return "tag {\"epc\":\"" + SEAL + last + "\",\"memory\":{\"1:64\":\"" + open + "00\",\"3:162\":\"5A5A\"},\"access\":\"00000042\"}\n"
				+ (close == null ? "" : "tag {\"epc\":\"" + MIRROR + last + "\",\"memory\":{\"1:64\":\"" + close + "00\"}}");
	}

	/**
	 * Runs the reader line first, then every tag line, then the link line, and throws the printed
	 * output away; the reader then connects over RFCOMM to the same address.
	 */
	private static RfidReader connectedReader(String... tags) throws Exception {
		List<String> lines = new ArrayList<>(List.of("reader {\"readerId\":\"ID-7\",\"readerStatus\":3}"));
		for (String tag : tags) {
			lines.addAll(List.of(tag.split("\n")));
		}
		lines.add("link 1 {\"name\":\"Reader\",\"address\":\"00:11:22:33:44:55\"}");
		new CallFileHost(line -> { }).run(lines);
		RfidReader reader = new RfidReader();
		reader.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
		return reader;
	}

	/**
	 * The length is the UID's byte count: 24 hex digits, such as SEAL plus "01", give 12.
	 */
	private static TagRecord tag(RfidReader reader, String epc) throws Exception {
		byte[] uid = ByteUtils.hexToBytes(epc);
		return new TagRecord(uid, (short) uid.length, reader.getSource("Source_0"), "Ant0");
	}

	@Test
	public void sealStatesFromBothReadings() throws Exception {
		RfidReader reader = connectedReader(sealPair("01", "80", "80"), sealPair("02", "80", "00"), sealPair("03", "00", "00"),
				sealPair("04", "80", "40"), sealPair("05", "00", "80"), sealPair("06", "80", null));
		// When both readings are used (true), 80/80 gives OPEN, 80/00 CLOSE, 00/00 TAMPERED, 80/40
		// RF_OVERPOWER and 00/80 FAULTY, and a seal with no mirror gives ERROR_READING_SEAL.
		assertEquals(SealState.OPEN, SealState.readSealState(tag(reader, SEAL + "01"), true));
		assertEquals(SealState.CLOSE, SealState.readSealState(tag(reader, SEAL + "02"), true));
		assertEquals(SealState.TAMPERED, SealState.readSealState(tag(reader, SEAL + "03"), true));
		assertEquals(SealState.RF_OVERPOWER, SealState.readSealState(tag(reader, SEAL + "04"), true));
		assertEquals(SealState.FAULTY, SealState.readSealState(tag(reader, SEAL + "05"), true));
		assertEquals(SealState.ERROR_READING_SEAL, SealState.readSealState(tag(reader, SEAL + "06"), true));
		// When only the given tag is read (false), its own byte decides: 80 gives SEALED even
		// without a mirror, 00 TAMPERED, the mirror's 40 RF_OVERPOWER, and an EPC with no defined
		// tag ERROR_READING_SEAL.
		assertEquals(SealState.SEALED, SealState.readSealState(tag(reader, SEAL + "06"), false));
		assertEquals(SealState.TAMPERED, SealState.readSealState(tag(reader, SEAL + "03"), false));
		assertEquals(SealState.RF_OVERPOWER, SealState.readSealState(tag(reader, MIRROR + "04"), false));
		assertEquals(SealState.ERROR_READING_SEAL, SealState.readSealState(tag(reader, SEAL + "FF"), false));
		// Identity and status come from the reader line run before the link.
		assertEquals("ID-7", reader.getReaderId());
		assertEquals(3, reader.getReaderStatus());
		reader.disconnect();
	}

	@Test
	public void tagChecksSerialNumberAndTemperature() throws Exception {
		RfidReader reader = connectedReader(sealPair("01", "80", null),
				"tag {\"epc\":\"E20000000000000000000009\",\"user\":\"0000A010000000000000753003E8\"}");
		TagRecord seal = tag(reader, SEAL + "01");
		TagRecord sensor = tag(reader, "E20000000000000000000009");
		assertTrue(TagVerifier.isSealTypeA(seal));
		assertFalse(TagVerifier.isSealTypeB(seal));
		// Type B has 45 where type A has 05 after 1C; a different second byte (02) or a UID cut to
		// four bytes is not type A.
		assertFalse(TagVerifier.isSealTypeA(tag(reader, "300EFE2F94D01C4500000001")));
		assertTrue(TagVerifier.isSealTypeB(tag(reader, "300EFE2F94D01C4500000001")));
		assertFalse(TagVerifier.isSealTypeA(tag(reader, "3002FE2F94D01C0500000001")));
		assertFalse(TagVerifier.isSealTypeA(tag(reader, "300EFE2F")));
		assertEquals("5A5A", TagVerifier.readSerialNumber(seal, false, null));
		// With access enabled, 0x42 reads the serial, while 0x41 + 0x10000 returns null rather
		// than throwing.
		assertEquals("5A5A", TagVerifier.readSerialNumber(seal, true, 0x42));
		assertNull(TagVerifier.readSerialNumber(seal, true, 0x41 + 0x10000));
		assertEquals("0000", TagVerifier.readManufacturerData(seal, false, null));
		// An EPC with no defined tag gives null manufacturer data.
		assertNull(TagVerifier.readManufacturerData(tag(reader, SEAL + "FF"), false, null));
		// The sensor's user memory gives this temperature, while the seal, which has no user
		// memory, gives Double.MIN_VALUE, compared with zero tolerance.
		assertEquals(366.073852, TagConfig.readTemperature(sensor, null), 1e-6);
		assertEquals(Double.MIN_VALUE, TagConfig.readTemperature(seal, null), 0);
		reader.disconnect();
	}

	@Test
	public void inventoryStartsAgainAfterAListenerThrows() throws Exception {
		RfidReader reader = connectedReader("tag {\"epc\":\"E20000000000000000000001\"}");
		InventorySource source = reader.getSource("Source_0");
		AtomicBoolean failed = new AtomicBoolean();
		// The listener throws only on its first event, through getAndSet on the flag.
		reader.addInventoryListener(event -> {
			if (!failed.getAndSet(true)) {
				throw new IllegalStateException("the app's listener failed once");
			}
		});
		assertTrue(source.eventInventoryTag(new byte[0], (short) 0, (short) 0, (short) 2));
		boolean again = false;
		// Retries every 20 ms for up to 100 tries (about 2 s), so the test fails only if no second
		// start is accepted in that time.
		for (int i = 0; i < 100 && !again; i++) {
			Thread.sleep(20);
			again = source.eventInventoryTag(new byte[0], (short) 0, (short) 0, (short) 2);
		}
		assertTrue(again);
		reader.disconnect();
	}

	@Test
	public void frameChecks() {
		byte[] seal = ByteUtils.hexToBytes("E200680B");
		assertTrue(TagVerifier.isInventoryHeader(ByteUtils.hexToBytes("E2012005")));
		assertFalse(TagVerifier.isInventoryHeader(ByteUtils.hexToBytes("E2012006")));
		// Empty and one-byte inputs must return false rather than fail.
		assertTrue(SealState.isSealFrame(new byte[] {0x10}, seal));
		assertFalse(SealState.isSealFrame(new byte[] {(byte) 0xAA}, seal));
		assertFalse(SealState.isSealFrame(new byte[0], seal));
		assertTrue(SealState.isMatchingSealFrame(new byte[] {(byte) 0xBB, (byte) 0xBB}, seal));
		assertFalse(SealState.isMatchingSealFrame(new byte[] {(byte) 0xAA, (byte) 0xBB}, seal));
		assertFalse(SealState.isMatchingSealFrame(new byte[] {(byte) 0xAA}, seal));
		assertTrue(TagConfig.isTagResponse(ByteUtils.hexToBytes("0003A000")));
		assertFalse(TagConfig.isTagResponse(ByteUtils.hexToBytes("0003B000")));
		// A three-byte frame is rejected even though it equals the last three bytes of the
		// accepted one.
		assertFalse(TagConfig.isTagResponse(ByteUtils.hexToBytes("03A000")));
	}

	@Test
	public void beeperPlaysATonePerBeepAndStops() throws Exception {
		BeepPlayer beeper = new BeepPlayer(1000, 50, 80);
		beeper.start();
		beeper.addBeep();
		beeper.addBeep();
		// Polls every 10 ms, for up to about 1 s, until two tones have been played, one for each
		// addBeep.
		for (int i = 0; i < 100 && ShadowToneGenerator.getPlayedTones().size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		// stopBeeping has to end the thread; join waits up to 2 s before isAlive is checked.
		beeper.stopBeeping();
		beeper.join(2000);
		assertFalse(beeper.isAlive());
	}

	@Test
	public void telemetryReachesTheServicesHost() {
		TelemetryData data = new TelemetryData(7, "inventory");
		// Counting before the send keeps the checks right whatever telemetry earlier tests sent;
		// the task must already be complete, with no waiting.
		int before = HostTelemetryService.received().size();
		Task<Void> task = new TelemetryClient(RuntimeEnvironment.getApplication(), new ClientSettings("plugin")).sendTelemetry(data);
		assertTrue(task.isComplete());
		assertEquals(before + 1, HostTelemetryService.received().size());
		assertEquals(data, HostTelemetryService.received().get(before));
	}
}
