package events;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * Listeners kept with the class they were added under. getListenerList gives them as pairs: the
 * class at each even index, the listener right after it.
 */
public class ListenerRegistry {
	private final List<Object> pairs = new ArrayList<>();

	public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
		pairs.add(type);
		pairs.add(listener);
	}

	/** Removes the last pair added with this class and listener, if any. */
	public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
		for (int i = pairs.size() - 2; i >= 0; i -= 2) {
			if (pairs.get(i) == type && pairs.get(i + 1) == listener) {
				pairs.remove(i + 1);
				pairs.remove(i);
				return;
			}
		}
	}

	public synchronized Object[] getListenerList() {
		return pairs.toArray();
	}
}
