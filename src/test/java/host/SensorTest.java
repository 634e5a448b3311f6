/*
 * Drives the plug-in's RT sensor and passive temperature-sensor commands as script lines and
 * matches the reply lines exactly. afterConnect puts two tag definitions, a sensor tag and a plain
 * one, at the head of every script and passes the result to Calls.afterConnect. sensorCall builds
 * each "call main" line with the JSON argument these commands share. Reply maps print their keys
 * in alphabetical order.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RT sensor commands and the passive temperature sensor, through the plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	private static final String SENSOR = "E280B0A20000000000000001";
	private static final String PASSIVE = "E20000000000000000000009";

	/**
	 * The fields in more are spliced in after the password, so a non-empty value must start with a
	 * comma, as each caller's does. Type is fixed at 3, the sensor type on SENSOR's tag line.
	 */
	private static String sensorCall(String method, String epc, String password, String more) {
		return "call main " + method + " {\"sourceIndex\":0,\"antennaIndex\":0,\"epc\":\"" + epc + "\",\"type\":3,\"password\":\""
				+ password + "\"" + more + "}";
	}

	private static List<String> afterConnect(String... lines) throws Exception {
		String[] all = new String[lines.length + 2];
		// STORE_RTSENSOR_CONFIGURATION is sent with this access password. The two memory entries
		// come back from LOAD_RTSENSOR_INFO as serialNumber "1234" and manufacturerData "ABCD".
		all[0] = "tag {\"epc\":\"" + SENSOR + "\",\"access\":\"0000ABCD\",\"sensor\":{\"type\":3,\"temperature\":21.5,\"period\":100},"
				+ "\"memory\":{\"3:162\":\"1234\",\"3:408\":\"ABCD\"}}";
		// This tag has no sensor block, so the RT sensor calls on PASSIVE in the second test reply
		// {} and false.
		all[1] = "tag {\"epc\":\"" + PASSIVE + "\",\"memory\":{\"1:28\":\"0804000000000000\"}}";
		System.arraycopy(lines, 0, all, 2, lines.length);
		return Calls.afterConnect(1, all);
	}

	@Test
	public void rtSensorStoresConfigurationAndLogsWhileStarted() throws Exception {
		List<String> out = afterConnect(
				sensorCall("LOAD_RTSENSOR_INFO", SENSOR, "", ""),
				sensorCall("STORE_RTSENSOR_CONFIGURATION", SENSOR, "0000ABCD",
						",\"configuration\":{\"samplePeriod\":100,\"maxSamples\":50},\"configurationBins\":{\"limits\":[0,20,25]}"),
				sensorCall("LOAD_RTSENSOR_CONFIGURATION", SENSOR, "", ""),
				sensorCall("START_RTSENSOR", SENSOR, "", ""),
				"wait 300",
				sensorCall("STOP_RTSENSOR", SENSOR, "", ""),
				sensorCall("LOAD_RTSENSOR_SAMPLES", SENSOR, "", ",\"fromTemperatureArea\":true,\"fromIndex\":0,\"timestampEnabled\":false,\"samplesToRead\":2"),
				sensorCall("RESET_RTSENSOR", SENSOR, "", ""),
				sensorCall("LOAD_RTSENSOR_SAMPLES_INFO", SENSOR, "", ""));
		// The sensor keeps the tag line's 21.5, so both samples equal it. The three integer limits
		// come back as doubles and give four bins. After RESET_RTSENSOR the count is 0 and the
		// state is idle.
		assertEquals(List.of(
				"reply LOAD_RTSENSOR_INFO {capacity: 256, manufacturerData: \"ABCD\", serialNumber: \"1234\", state: \"idle\", temperature: 21.5, type: 3}",
				"reply STORE_RTSENSOR_CONFIGURATION true",
				"reply LOAD_RTSENSOR_CONFIGURATION {configuration: {maxSamples: 50, samplePeriod: 100}, configurationBins: {limits: [0.0, 20.0, 25.0]}}",
				"reply START_RTSENSOR true",
				"reply STOP_RTSENSOR true",
				"reply LOAD_RTSENSOR_SAMPLES [21.5, 21.5]",
				"reply RESET_RTSENSOR true",
				"reply LOAD_RTSENSOR_SAMPLES_INFO {bins: [0, 0, 0, 0], capacity: 256, count: 0, samplePeriod: 100, startTime: 0, state: \"idle\"}"),
				out);
	}

	@Test
	public void passiveSensorConfigurationAndTheFailureValueOfANonSensor() throws Exception {
		List<String> out = afterConnect(
				sensorCall("LOAD_RTSENSOR_INFO", PASSIVE, "", ""),
				sensorCall("START_RTSENSOR", PASSIVE, "", ""),
				sensorCall("CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR", PASSIVE, "", ",\"conversions\":8,\"channelGain\":70"),
				sensorCall("CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR", PASSIVE, "", ",\"conversions\":4,\"channelGain\":10"),
				sensorCall("LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION", PASSIVE, "", ""));
		// The second CONFIG call replaces the first, so the load reports 4 conversions and a gain
		// of 10.
		assertEquals(List.of(
				"reply LOAD_RTSENSOR_INFO {}",
				"reply START_RTSENSOR false",
				"reply CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR true",
				"reply CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR true",
				"reply LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION {channelGain: 10, conversions: 4}"), out);
	}
}
