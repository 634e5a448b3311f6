// Stand-in for the Flutter engine's binary messenger, written for this project. The engine is
// not served by any registry here; this keeps the handlers that channels register by name and
// lets the host (the example) call them the way the engine would after decoding a message.
package p6;

import java.util.HashMap;
import java.util.Map;

public class Messenger {
	private final Map<String, k_2.c_2> methodHandlers = new HashMap<>();
	private final Map<String, d_2.d_3> streamHandlers = new HashMap<>();

	synchronized void setMethodHandler(String channel, k_2.c_2 handler) {
		if (handler == null) {
			methodHandlers.remove(channel);
		} else {
			methodHandlers.put(channel, handler);
		}
	}

	synchronized void setStreamHandler(String channel, d_2.d_3 handler) {
		if (handler == null) {
			streamHandlers.remove(channel);
		} else {
			streamHandlers.put(channel, handler);
		}
	}

	/** The names of the channels that have a handler. */
	public synchronized java.util.Set<String> channels() {
		java.util.Set<String> names = new java.util.HashSet<>(methodHandlers.keySet());
		names.addAll(streamHandlers.keySet());
		return names;
	}

	/** Delivers a method call; a channel without a handler answers not-implemented. */
	public void invokeMethod(String channel, String method, Object arguments, k_2.d_2 result) {
		k_2.c_2 handler;
		synchronized (this) {
			handler = methodHandlers.get(channel);
		}
		if (handler == null) {
			result.c();
		} else {
			handler.H(new j_2(method, arguments), result);
		}
	}

	/** Starts listening on an event channel; false when the channel has no handler. */
	public boolean listen(String channel, Object arguments, d_2.b_2 sink) {
		d_2.d_3 handler;
		synchronized (this) {
			handler = streamHandlers.get(channel);
		}
		if (handler != null) {
			handler.a(arguments, sink);
		}
		return handler != null;
	}

	/** Cancels listening on an event channel; false when the channel has no handler. */
	public boolean cancel(String channel, Object arguments) {
		d_2.d_3 handler;
		synchronized (this) {
			handler = streamHandlers.get(channel);
		}
		if (handler != null) {
			handler.e(arguments);
		}
		return handler != null;
	}
}
