// Stand-in for the Flutter engine's plug-in interface, written for this project: c attaches the
// plug-in to an engine, g detaches it.
package g6;

import p6.Messenger;

public interface a_2 {
	void c(b_2 binding);

	void g(b_2 binding);

	/** What the engine hands a plug-in: b gives its messenger. */
	interface b_2 {
		Messenger b();
	}
}
