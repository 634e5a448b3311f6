/*
 * Runs scripted sessions through the call-file host over link types 0, 1 and 2 and checks the
 * order of printed replies and events. assertWholeSession holds the shared path: survey, connect,
 * reader info, disconnect, then the error that follows. Other tests repeat survey, status and
 * disconnect cases for each type. Separate tests cover an unknown address, USB permission,
 * detaching, and ConnectionStateListener used directly.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth.ConnectionStateListener;
import ble.BleEvent;
import bluetooth.ScanListener;
import plugin.PluginCore;

/**
 * Survey, connect, connection state and disconnect over each link, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Matches the reader line below: firmware "2.1 77" is shown as 2.1 and region 3 as FCC_US.
	 */
	private static final String INFO = "reply READER_INFO {fw: \"2.1\", model: \"R9\", regulation: \"FCC_US\", serial: \"SN42\"}";

	/** A session over a link type, then the lines given; gives what was printed but status events. */
	private static List<String> assertWholeSession(int type, String... again) throws Exception {
		List<String> lines = new ArrayList<>(List.of(Calls.connect(type,
				"reader {\"model\":\"R9\",\"serial\":\"SN42\",\"firmware\":\"2.1 77\",\"region\":3}",
				"call main READER_INFO",
				"call main disconnectFrom {\"type\":" + type + ",\"handle\":0}",
				"wait 200",
				"call main READER_INFO")));
		lines.addAll(List.of(again));
		List<String> out = Calls.run(lines.toArray(new String[0]));
		// The three survey events must come first and in this order.
		assertEquals(List.of("event finder \"Discovery Started\"", "event finder \"Reader\"", "event finder \"Discovery Finished\""),
				out.subList(0, 3));
		// Status 1 comes after the survey, the info reply falls between connect and disconnect,
		// and status 3 comes after the info reply.
		assertTrue(out.toString(), out.indexOf("event status 1") > 2);
		assertTrue(out.toString(), out.indexOf("reply connectTo 1") < out.indexOf(INFO));
		assertTrue(out.toString(), out.indexOf(INFO) < out.indexOf("reply disconnectFrom 0"));
		assertTrue(out.toString(), out.indexOf(INFO) < out.indexOf("event status 3"));
		// each line given replies once: the error is followed by exactly those replies
		List<String> replies = out.stream().filter(line -> !line.startsWith("event status")).collect(Collectors.toList());
		// Counting back past the extra lines' replies lands on the second READER_INFO; with two
		// extra lines it is the third reply from the end.
		assertEquals(out.toString(), "error READER_INFO NULL_ERROR No reader", replies.get(replies.size() - 1 - again.length));
		return replies;
	}

	@Test
	public void bleSession() throws Exception {
		assertWholeSession(0);
	}

	@Test
	public void bluetoothSessionConnectsAgain() throws Exception {
		// Connecting again on the same Bluetooth link after the error makes READER_INFO work
		// again.
		List<String> out = assertWholeSession(1,
				"call main connectTo {\"type\":1,\"address\":\"Reader\"," + Calls.CONNECT_ARGS + "}",
				"call main READER_INFO");
		assertEquals(List.of("reply connectTo 1", INFO), out.subList(out.size() - 2, out.size()));
	}

	@Test
	public void usbSession() throws Exception {
		assertWholeSession(2);
	}

	@Test
	public void secondSurveyIsRefusedAndCancelStopsTheFirst() throws Exception {
		// For each type, a 20 s survey is started, a second listen is refused, and cancel ends the
		// first early enough that Discovery Finished falls within the 300 ms wait.
		for (int type = 0; type < 3; type++) {
			String survey = "{\"action\":0,\"type\":" + type + ",\"discoveryTime\":20000}";
			List<String> out = Calls.run(
					"link " + type + " {\"name\":\"Reader\"}",
					"listen finder " + survey,
					"wait 200",
					"listen finder " + survey,
					"cancel finder " + survey,
					"wait 300");
			assertEquals("type " + type, List.of("event finder \"Discovery Started\"", "event finder \"Reader\"",
					"eventerror finder DEVICE_SURVEY_RUNNING Survey running", "event finder \"Discovery Finished\""), out);
		}
	}

	@Test
	public void cancelledStatusListeningHearsNothing() throws Exception {
		for (int type = 0; type < 3; type++) {
			// Once status listening is cancelled, disconnect still replies but no status 3 event
			// may appear.
			List<String> out = Calls.run(Calls.connect(type,
					"cancel status {\"action\":1,\"type\":" + type + "}",
					"call main disconnectFrom {\"type\":" + type + ",\"handle\":0}",
					"wait 300"));
			assertEquals("type " + type, "reply disconnectFrom 0", out.get(out.size() - 1));
			assertFalse(out.toString(), out.contains("event status 3"));
		}
	}

	@Test
	public void disconnectRepliesWithoutALinkAndForAnyType() throws Exception {
		List<String> lines = new ArrayList<>(List.of("call main disconnectFrom {\"type\":0,\"handle\":0}"));
		lines.addAll(List.of(Calls.connect(0, "call main disconnectFrom {\"type\":7,\"handle\":0}", "call main READER_INFO")));
		List<String> out = Calls.run(lines.toArray(new String[0]));
		// A disconnect before any link fails with No reader.
		assertEquals("error disconnectFrom NULL_ERROR No reader", out.get(0));
		// The non-event lines are this error, the connect reply, then these two; skip(2) drops the
		// first two, and the READER_INFO error shows that type 7 still disconnected.
		assertEquals(List.of("reply disconnectFrom 0", "error READER_INFO NULL_ERROR No reader"),
				out.stream().filter(line -> !line.startsWith("event")).skip(2).collect(Collectors.toList()));
	}

	@Test
	public void statusPostedBeforeTheCallbackIsClearedIsDropped() {
		List<Object> sent = new ArrayList<>();
		ConnectionStateListener listener = new ConnectionStateListener();
		listener.setSession(new ScanListener() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected() {
			}
		});
		listener.setCallback(null, new PluginCore.EventSink() {
			@Override
			public void send(Object event) {
				sent.add(event);
			}

			@Override
			public void error(String errorCode, String errorMessage, Object errorDetails) {
			}
		});
		// The loss event is raised, the callback is cleared, and only then is the main looper
		// idled, so the work it runs must send nothing.
		listener.onConnectionEvent(null, new BleEvent(this, BleEvent.EventType.CONNECTION_LOST));
		listener.clearCallback(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), sent);
	}

	@Test
	public void unknownAddressIsNotFound() throws Exception {
		// Connecting before any survey and connecting to an address the survey never found both
		// fail the same way.
		List<String> out = Calls.run(
				"call main connectTo {\"type\":0,\"address\":\"Reader\"," + Calls.CONNECT_ARGS + "}",
				"link 0 {\"name\":\"Reader\"}",
				"listen finder {\"action\":0,\"type\":0,\"discoveryTime\":100}",
				"wait 300",
				"call main connectTo {\"type\":0,\"address\":\"Other\"," + Calls.CONNECT_ARGS + "}");
		assertEquals("error connectTo DEVICE_NOT_FOUND Device not found", out.get(0));
		assertEquals("error connectTo DEVICE_NOT_FOUND Device not found", out.get(out.size() - 1));
	}

	@Test
	public void usbPermissionDeniedThenGranted() throws Exception {
		String connect = "send main connectTo {\"type\":2,\"address\":\"Reader\"," + Calls.CONNECT_ARGS + "}";
		// The link withholds permission until a usbpermission line answers; the first connect is
		// denied and the second is granted.
		List<String> out = Calls.run(
				"link 2 {\"name\":\"Reader\",\"permission\":false}",
				"listen finder {\"action\":0,\"type\":2,\"discoveryTime\":100}",
				"wait 300",
				connect,
				"wait 200",
				"usbpermission false",
				"wait 500",
				connect,
				"wait 200",
				"usbpermission true",
				"wait 3000");
		// Indexes 3 and 4 are the lines that follow the three survey events.
		assertEquals(List.of("error connectTo PERMISSION_USB_DENIED USB permission denied", "reply connectTo 1"), out.subList(3, 5));
	}

	@Test
	public void detachingClosesTheReaderAndUnregistersReceivers() throws Exception {
		// After connecting, detaching must print that no receivers remain registered and that the
		// socket is closed.
		List<String> out = Calls.run(Calls.connect(1, "wait 100", "detach", "wait 300"));
		assertEquals("detached receivers 0, socket closed", out.get(out.size() - 1));
	}
}
