// Stand-in for the Flutter engine's method channel, written for this project: it registers its
// handler on the messenger under the channel's name.
package p6;

public class k_2 {
	private final Messenger messenger;
	private final String name;

	public k_2(Messenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	/** Sets the method call handler; null removes it. */
	public void e(c_2 handler) {
		messenger.setMethodHandler(name, handler);
	}

	/** Method call handler. */
	public interface c_2 {
		void H(j_2 call, d_2 result);
	}

	/** Reply to one method call: a success, b error, c not implemented. */
	public interface d_2 {
		void a(Object result);

		void b(String errorCode, String errorMessage, Object errorDetails);

		void c();
	}
}
