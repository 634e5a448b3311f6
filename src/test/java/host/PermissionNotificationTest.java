/*
 * Checks the permission status map and notification display through the call-file host by
 * comparing printed lines.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationTest {

	@Test
	public void permissionStatusIsCumulative() throws Exception {
		// Three permissions are granted after requestPermissions, yet only the two location
		// entries read true; BLUETOOTH_ADMIN stays false.
		List<String> out = Calls.run(
				"call main requestPermissions",
				"permissions {\"granted\":[\"android.permission.ACCESS_FINE_LOCATION\",\"android.permission.ACCESS_COARSE_LOCATION\",\"android.permission.BLUETOOTH_ADMIN\"]}",
				"call main updatePermissionStatus");
		// The status map must hold exactly these nine permissions, listed in sorted key order.
		assertEquals(List.of("reply requestPermissions true",
				"reply updatePermissionStatus {android.permission.ACCESS_COARSE_LOCATION: true, android.permission.ACCESS_FINE_LOCATION: true, "
						+ "android.permission.ACCESS_NETWORK_STATE: false, android.permission.BLUETOOTH: false, android.permission.BLUETOOTH_ADMIN: false, "
						+ "android.permission.BLUETOOTH_ADVERTISE: false, android.permission.BLUETOOTH_CONNECT: false, android.permission.BLUETOOTH_SCAN: false, "
						+ "android.permission.WRITE_EXTERNAL_STORAGE: false}"), out);
	}

	@Test
	public void notificationsShowTitleBodyAndTheCsvFile() throws Exception {
		// The file line writes report.csv with an escaped newline; the second notification's
		// $FILES uri must come out as a VIEW intent on a file-provider content uri with type
		// text/csv.
		List<String> out = Calls.run(Calls.connect(0,
				"file report.csv epc,count\\nE200,3",
				"call main SEND_NOTIFICATION {\"title\":\"Inventory\",\"body\":\"3 tags\"}",
				"notifications",
				"call main SEND_NOTIFICATION {\"title\":\"Report\",\"body\":\"saved\",\"uri\":\"$FILES/report.csv\"}",
				"notifications"));
		// These are the three lines before the last: a reply, the first listing, and a reply; the
		// last line is the listing with the report.
		assertEquals(List.of("reply SEND_NOTIFICATION true", "notification Inventory | 3 tags", "reply SEND_NOTIFICATION true"),
				out.subList(out.size() - 4, out.size() - 1));
		String report = out.get(out.size() - 1);
		assertTrue(report, report.startsWith("notification Report | saved | android.intent.action.VIEW content://"));
		assertTrue(report, report.endsWith(".fileprovider/files/report.csv text/csv"));
	}
}
