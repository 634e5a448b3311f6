// Stand-in for the Flutter engine's event channel, written for this project: it registers its
// stream handler on the messenger under the channel's name.
package p6;

import plugin.PluginCore;

public class d_2 {
	private final Messenger messenger;
	private final String name;

	public d_2(Messenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	/** Sets the stream handler; null removes it. */
	public void d(d_3 handler) {
		messenger.setStreamHandler(name, handler);
	}

	/** Stream handler: a when a listener subscribes, e when it cancels. */
	public interface d_3 {
		void a(Object arguments, b_2 events);

		void e(Object arguments);
	}

	/**
	 * Event sink: a an event, b an error, c end of stream. It is the plug-in's
	 * PluginCore.EventSink too, whose send and error are a and b.
	 */
	public interface b_2 extends PluginCore.EventSink {
		void a(Object event);

		void b(String errorCode, String errorMessage, Object errorDetails);

		void c();

		@Override
		default void send(Object event) {
			a(event);
		}

		@Override
		default void error(String errorCode, String errorMessage, Object errorDetails) {
			b(errorCode, errorMessage, errorDetails);
		}
	}
}
