package plugin;

/**
 * What the plug-in's helpers need from the engine.
 */
public final class PluginCore {

	private PluginCore() {
	}

	/**
	 * Where a helper sends its events: send an event, error an error with its code, message and
	 * details. The engine's event sinks are EventSinks.
	 */
	public interface EventSink {
		void send(Object event);

		void error(String errorCode, String errorMessage, Object errorDetails);
	}
}
