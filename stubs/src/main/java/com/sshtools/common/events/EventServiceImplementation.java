/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): hands each SSH engine event to
 * every listener, in the thread that fired it.
 */
package com.sshtools.common.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceImplementation {

	private static final EventServiceImplementation INSTANCE = new EventServiceImplementation();

	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

	public static EventServiceImplementation getInstance() {
		return INSTANCE;
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public void fireEvent(Event evt) {
		for (var listener : listeners) {
			listener.processEvent(evt);
		}
	}
}
