/*
 * Tests reader settings, airlink profiles, RF regulations and per-source settings by scripting
 * plug-in calls through Calls.afterConnect and matching the reply lines exactly. The round-trip
 * test takes its profiles and regulations from the plug-in's own list replies. It checks every
 * entry the plug-in publishes and pins how many there are.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reader information and settings, and source settings, against the stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void readerSettingsAreSetAndReadBack() throws Exception {
		List<String> out = Calls.afterConnect(0,
				"reader {\"minPower\":10,\"maxPower\":500,\"linkStates\":{\"Ant1\":1,\"Ant2\":2}}",
				"call main SET_READER_SETTINGS {\"power\":300,\"airlink\":\"PR_ASK_M2_TX40RX250\",\"regulation\":\"JAPAN\"}",
				"call main SET_READER_SETTINGS {\"power\":900}",
				"call main GET_READER_SETTINGS {\"power\":true,\"airlink\":true,\"regulation\":true}",
				"call main ANTENNA_STATUS");
		// Power 900 lies above the reader line's maxPower of 500, so that call replies power: null
		// and the earlier 300 stays, as GET_READER_SETTINGS shows. ANTENNA_STATUS gives four
		// entries, with Ant1's and Ant2's link states at places 1 and 2.
		assertEquals(List.of(
				"reply SET_READER_SETTINGS {airlink: \"PR_ASK_M2_TX40RX250\", power: 300, regulation: \"JAPAN\"}",
				"reply SET_READER_SETTINGS {power: null}",
				"reply GET_READER_SETTINGS {airlink: \"PR_ASK_M2_TX40RX250\", power: 300, regulation: \"JAPAN\"}",
				"reply ANTENNA_STATUS [0, 1, 2, 0]"), out);
	}

	@Test
	public void everyListedRegulationAndProfileRoundTrips() throws Exception {
		List<String> lists = Calls.afterConnect(0, "call main GET_AIRLINK_PROFILES", "call main GET_RFREGULATIONS");
		List<String> lines = new ArrayList<>();
		List<String> expected = new ArrayList<>();
		// Keeps what lies between the first '[' and the closing ']'. The entries stay quoted, as
		// in "PR_ASK_M2_TX40RX250", so they paste straight into the JSON calls and the expected
		// replies below.
		String profiles = lists.get(0).substring(lists.get(0).indexOf('[') + 1, lists.get(0).length() - 1);
		String regulations = lists.get(1).substring(lists.get(1).indexOf('[') + 1, lists.get(1).length() - 1);
		assertEquals(19, profiles.split(", ").length);
		assertEquals(21, regulations.split(", ").length);
		for (String profile : profiles.split(", ")) {
			lines.add("call main SET_READER_SETTINGS {\"airlink\":" + profile + "}");
			expected.add("reply SET_READER_SETTINGS {airlink: " + profile + "}");
		}
		for (String regulation : regulations.split(", ")) {
			lines.add("call main SET_READER_SETTINGS {\"regulation\":" + regulation + "}");
			expected.add("reply SET_READER_SETTINGS {regulation: " + regulation + "}");
		}
		// Every set runs in one session and must echo only the one field it set.
		assertEquals(expected, Calls.afterConnect(0, lines.toArray(new String[0])));
	}

	@Test
	public void sourceSettingsMapAndAntennasMatchTheList() throws Exception {
		List<String> out = Calls.afterConnect(0,
				"call main GET_SOURCE_SETTINGS {\"index\":0}",
				"call main SET_SOURCE_SETTINGS {\"index\":0,\"q\":7,\"session\":2,\"selected\":3,\"target\":0,\"readCycle\":5,\"antenna\":[1,3,9]}",
				"call main SET_SOURCE_SETTINGS {\"index\":0,\"session\":7,\"selected\":1,\"target\":4}",
				"call main GET_SOURCE_SETTINGS {\"index\":0}",
				"call main GET_SOURCE_SETTINGS {\"index\":9}",
				"call main SET_SOURCE_SETTINGS {\"index\":9,\"antenna\":[0]}",
				"call main GET_SOURCE_SETTINGS {\"index\":0}");
		// The replies show values as applied, not as sent. Antenna 9 is dropped from [1, 3, 9],
		// and session 7, selected 1 and target 4 come back as 3, 2 and 1. Index 9 is rejected for
		// both get and set, and index 0 keeps its values.
		assertEquals(List.of(
				"reply GET_SOURCE_SETTINGS {antenna: [0], q: 4, readCycle: 1, selected: 0, session: 0, target: 0}",
				"reply SET_SOURCE_SETTINGS {antenna: [1, 3], q: 7, readCycle: 5, selected: 3, session: 2, target: 0}",
				"reply SET_SOURCE_SETTINGS {antenna: [1, 3], q: 7, readCycle: 5, selected: 2, session: 3, target: 1}",
				"reply GET_SOURCE_SETTINGS {antenna: [1, 3], q: 7, readCycle: 5, selected: 2, session: 3, target: 1}",
				"error GET_SOURCE_SETTINGS RFID_INVALID_PARAM Invalid parameter",
				"error SET_SOURCE_SETTINGS RFID_INVALID_PARAM Invalid parameter",
				"reply GET_SOURCE_SETTINGS {antenna: [1, 3], q: 7, readCycle: 5, selected: 2, session: 3, target: 1}"), out);
	}
}
