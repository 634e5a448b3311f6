package host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the call file named by -Dcalls under Robolectric and prints what the plug-in
 * answers. mvn -q test -Dtest=ExampleHost -Dcalls=examples/basic.calls
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		new CallFileHost(System.out::println).run(Files.readAllLines(Paths.get(System.getProperty("calls"))));
	}
}
