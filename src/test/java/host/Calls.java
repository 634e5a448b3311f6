package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs call-file lines through the example's host and gives what it printed.
 */
final class Calls {
	static final String CONNECT_ARGS = "\"baudRate\":115200,\"dataBits\":8,\"parity\":0,\"stopBits\":1";

	private Calls() {
	}

	static List<String> run(String... lines) throws Exception {
		List<String> out = Collections.synchronizedList(new ArrayList<>());
		new CallFileHost(out::add).run(Arrays.asList(lines));
		return new ArrayList<>(out);
	}

	/** Connects over a link type, runs the lines and gives what was printed after the connect reply. */
	static List<String> afterConnect(int type, String... lines) throws Exception {
		List<String> out = run(connect(type, lines));
		return out.subList(out.indexOf("reply connectTo 1") + 1, out.size());
	}

	/** The lines that make the stand-in reader reachable over a link type, find it and connect. */
	static String[] connect(int type, String... then) {
		List<String> lines = new ArrayList<>(List.of(
				"link " + type + " {\"name\":\"Reader\"}",
				"listen status {\"action\":1,\"type\":" + type + "}",
				"listen finder {\"action\":0,\"type\":" + type + ",\"discoveryTime\":100}",
				"wait 300",
				"call main connectTo {\"type\":" + type + ",\"address\":\"Reader\"," + CONNECT_ARGS + "}"));
		lines.addAll(Arrays.asList(then));
		return lines.toArray(new String[0]);
	}
}
