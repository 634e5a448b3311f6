/*
 * Scripts the plug-in's read, sparse write, lock, kill and program commands against two tags set
 * up at the head of each script, and matches the reply lines exactly. TAG_1 has eight bytes of
 * user memory and a kill password. TAG_2 has four bytes of user memory and the access password
 * used by the lock and program calls.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's tag commands against tags held by the stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TagMemoryTest {
	private static final String TAG_1 = "E20000000000000000000001";
	private static final String TAG_2 = "E20000000000000000000002";

	/**
	 * This is the same argument shape as the sensor calls, but without type. A non-empty more must
	 * begin with a comma.
	 */
	private static String tagCall(String method, String epc, String password, String more) {
		return "call main " + method + " {\"sourceIndex\":0,\"antennaIndex\":0,\"epc\":\"" + epc + "\",\"password\":\"" + password + "\"" + more + "}";
	}

	private static List<String> afterConnect(String... lines) throws Exception {
		String[] all = new String[lines.length + 2];
		all[0] = "tag {\"epc\":\"" + TAG_1 + "\",\"user\":\"0011223344556677\",\"kill\":\"11112222\"}";
		all[1] = "tag {\"epc\":\"" + TAG_2 + "\",\"user\":\"AABBCCDD\",\"access\":\"12345678\"}";
		System.arraycopy(lines, 0, all, 2, lines.length);
		return Calls.afterConnect(0, all);
	}

	@Test
	public void readAndWriteWords() throws Exception {
		// Four words come back although wordsPerTime is 3. An EPC that no tag has gives one empty
		// string per requested word instead of an error. The sparse write replies with the
		// addresses and values it wrote, and source index 9 is rejected.
		assertEquals(List.of(
				"reply READ_TAG [\"0011\", \"2233\", \"4455\", \"6677\"]",
				"reply READ_TAG [\"\", \"\"]",
				"reply WRITE_TAG_SPARSE {1: \"BEEF\", 3: \"CAFE\"}",
				"reply READ_TAG_SPARSE [\"0011\", \"BEEF\", \"4455\", \"CAFE\"]",
				"reply READ_TAG [\"AABB\", \"CCDD\"]",
				"error READ_TAG_SPARSE RFID_INVALID_PARAM Invalid parameter"), afterConnect(
				tagCall("READ_TAG", TAG_1, "", ",\"bank\":3,\"startAddress\":0,\"length\":4,\"wordsPerTime\":3"),
				tagCall("READ_TAG", "E2000000000000000000FFFF", "", ",\"bank\":3,\"startAddress\":0,\"length\":2,\"wordsPerTime\":1"),
				tagCall("WRITE_TAG_SPARSE", TAG_1, "", ",\"bank\":3,\"addressesValues\":{\"1\":\"BEEF\",\"3\":\"CAFE\"}"),
				tagCall("READ_TAG_SPARSE", TAG_1, "", ",\"bank\":3,\"addresses\":[0,1,2,3]"),
				tagCall("READ_TAG", TAG_2, "12345678", ",\"bank\":3,\"startAddress\":0,\"length\":2,\"wordsPerTime\":2"),
				tagCall("READ_TAG_SPARSE", TAG_1, "", ",\"bank\":3,\"addresses\":[0]").replace("\"sourceIndex\":0", "\"sourceIndex\":9")));
	}

	@Test
	public void lockHoldsUntilThePasswordIsGiven() throws Exception {
		// Once the lock is set with the right password, a sparse write without it writes nothing
		// and replies {}. The same write with the password changes word 0, as the final read
		// shows.
		assertEquals(List.of(
				"reply LOCK_TAG false",
				"reply LOCK_TAG true",
				"reply WRITE_TAG_SPARSE {}",
				"reply WRITE_TAG_SPARSE {0: \"1234\"}",
				"reply READ_TAG_SPARSE [\"1234\", \"CCDD\"]"), afterConnect(
				tagCall("LOCK_TAG", TAG_2, "", ",\"actionBank\":4,\"action\":2"),
				tagCall("LOCK_TAG", TAG_2, "12345678", ",\"actionBank\":4,\"action\":2"),
				tagCall("WRITE_TAG_SPARSE", TAG_2, "", ",\"bank\":3,\"addressesValues\":{\"0\":\"0000\"}"),
				tagCall("WRITE_TAG_SPARSE", TAG_2, "12345678", ",\"bank\":3,\"addressesValues\":{\"0\":\"1234\"}"),
				tagCall("READ_TAG_SPARSE", TAG_2, "", ",\"bank\":3,\"addresses\":[0,1]")));
	}

	@Test
	public void killAndProgram() throws Exception {
		// A wrong kill password leaves the tag alive, and after the kill its memory reads as "".
		// PROGRAM_TAG moves TAG_2 to the new EPC, so its user word is found under the new EPC and
		// no longer under the old one.
		assertEquals(List.of(
				"reply KILL_TAG false",
				"reply KILL_TAG true",
				"reply READ_TAG_SPARSE [\"\"]",
				"reply PROGRAM_TAG {epc: \"3000000000000000000000AA\", success: true}",
				"reply READ_TAG_SPARSE [\"AABB\"]",
				"reply READ_TAG_SPARSE [\"\"]"), afterConnect(
				tagCall("KILL_TAG", TAG_1, "00000001", ""),
				tagCall("KILL_TAG", TAG_1, "11112222", ""),
				tagCall("READ_TAG_SPARSE", TAG_1, "", ",\"bank\":3,\"addresses\":[0]"),
				tagCall("PROGRAM_TAG", TAG_2, "12345678", ",\"newId\":\"3000000000000000000000AA\""),
				tagCall("READ_TAG_SPARSE", "3000000000000000000000AA", "", ",\"bank\":3,\"addresses\":[0]"),
				tagCall("READ_TAG_SPARSE", TAG_2, "", ",\"bank\":3,\"addresses\":[0]")));
	}

	@Test
	public void cancelEndsARunningRead() throws Exception {
		List<String> out = afterConnect(
				"reader {\"tagAccessTime\":10}",
				tagCall("READ_TAG", TAG_1, "", ",\"bank\":3,\"startAddress\":0,\"length\":250,\"wordsPerTime\":1").replace("call", "send"),
				"wait 100",
				"call cancel CANCEL",
				"wait 3000");
		// The CANCEL reply comes first, so the send line let the script go on before READ_TAG
		// replied.
		assertEquals("reply CANCEL true", out.get(0));
		String read = out.get(1);
		assertTrue(read, read.startsWith("reply READ_TAG [\"0011\""));
		// Fewer than 250 comma-separated words means the cancel cut the read short, and the words
		// read so far are still returned.
		assertTrue(read, read.split(",").length < 250);
	}
}
