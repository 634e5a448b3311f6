/*
 * Drives inventory through the call-file host against two tags, TAG_A on Ant0 and TAG_B on Ant1,
 * and checks what reaches the commands event stream. Each test builds its lines with
 * Calls.connect, runs them, and then keeps only the commands events through events(). The tests
 * cover a continuous run ended by STOP_INVENTORY, two single runs with different masks, and starts
 * that must not begin another run.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inventory through the async commands channel against several tags of the stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
	private static final String TAG_A = "tag {\"epc\":\"E20000000000000000000001\",\"antenna\":\"Ant0\"}";
	private static final String TAG_B = "tag {\"epc\":\"E20000000000000000000002\",\"antenna\":\"Ant1\"}";
	/**
	 * Enables both antennas on Source_0 so that the Ant1 tag can be read too.
	 */
	private static final String BOTH_ANTENNAS = "call main SET_SOURCE_SETTINGS {\"index\":0,\"antenna\":[0,1]}";

	private static List<String> events(List<String> out) {
		return out.stream().filter(line -> line.startsWith("event commands")).toList();
	}

	@Test
	public void continuousInventoryReportsTagsUntilStopped() throws Exception {
		List<String> out = Calls.run(Calls.connect(0, TAG_A, TAG_B, BOTH_ANTENNAS,
				"reader {\"linkStates\":{\"Ant1\":1}}",
				"listen commands {}",
				"send main START_INVENTORY {\"flags\":322}",
				"wait 1500",
				"call main STOP_INVENTORY",
				"wait 500"));
		// The output is split at the stop reply: at least four events must come before it, the
		// first two in tag order, and none may come after it.
		int stop = out.indexOf("reply STOP_INVENTORY \"true\"");
		List<String> before = events(out.subList(0, stop));
		assertTrue(out.toString(), before.size() >= 4);
		assertTrue(before.get(0), before.get(0).startsWith("event commands {antenna: \"Ant0\", epc: \"E20000000000000000000001\", phase: 0, rssi: -40, source: \"Source_0\", timestamp: "));
		assertTrue(before.get(1), before.get(1).startsWith("event commands {antenna: \"Ant1\", epc: \"E20000000000000000000002\", phase: 0, rssi: -50,"));
		assertEquals(List.of(), events(out.subList(stop, out.size())));
	}

	@Test
	public void singleInventoryKeepsTheTagsTheMaskSelects() throws Exception {
		// Two single runs on link type 1: mask E2 at bit 0 matches both EPCs, while 0002 at bit 80
		// (hex digits 21 to 24) matches only TAG_B, so three events are expected in total.
		List<String> out = Calls.run(Calls.connect(1, TAG_A, TAG_B, BOTH_ANTENNAS,
				"listen commands {}",
				"send main START_INVENTORY {\"flags\":64,\"mask\":\"E2\",\"maskPosition\":0}",
				"wait 1500",
				"send main START_INVENTORY {\"flags\":0,\"mask\":\"0002\",\"maskPosition\":80}",
				"wait 1500"));
		List<String> events = events(out);
		assertEquals(out.toString(), 3, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("event commands {antenna: \"Ant0\", epc: \"E20000000000000000000001\", phase: 0, source:"));
		assertTrue(events.get(1), events.get(1).startsWith("event commands {antenna: \"Ant1\", epc: \"E20000000000000000000002\", phase: 0, source:"));
		// Unlike the events from the first run, this third event has no phase field before source.
		assertTrue(events.get(2), events.get(2).startsWith("event commands {antenna: \"Ant1\", epc: \"E20000000000000000000002\", source:"));
	}

	@Test
	public void startWithoutListenerOrWhileRunningStartsNothingMore() throws Exception {
		List<String> out = Calls.run(Calls.connect(0, TAG_A,
				"call main START_INVENTORY {\"flags\":2}",
				"listen commands {}",
				"send main START_INVENTORY {\"flags\":2}",
				"wait 400",
				"send main START_INVENTORY {\"flags\":2}",
				"send main START_INVENTORY {\"flags\":8}",
				"wait 400",
				"call main STOP_INVENTORY",
				"wait 300",
				"call main READER_INFO"));
		// The first START_INVENTORY is a blocking call made before any commands listener exists,
		// so it has to fail with this error.
		assertTrue(out.toString(), out.contains("error START_INVENTORY RFID_INVALID_CMD Command failed"));
		assertTrue(out.toString(), events(out).size() >= 1);
		// A READER_INFO reply as the last line shows that the reader still answers after the extra
		// starts and the stop.
		assertTrue(out.toString(), out.get(out.size() - 1).startsWith("reply READER_INFO"));
	}
}
