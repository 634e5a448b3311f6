/*
 * Checks the plug-in's replies before any reader is connected: the two version queries answer, an
 * unknown method gives notimplemented, and READER_INFO fails with NULL_ERROR.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void answersBeforeAnyConnection() throws Exception {
		List<String> out = Calls.run(
				"call main getPlatformVersion",
				"call main getNativeVersion",
				"call main NO_SUCH_METHOD",
				"call main READER_INFO");
		assertEquals(List.of(
				"reply getPlatformVersion \"Android 15\"",
				"reply getNativeVersion \"4.11.0\"",
				"notimplemented NO_SUCH_METHOD",
				"error READER_INFO NULL_ERROR No reader"), out);
	}
}
