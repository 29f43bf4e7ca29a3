/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): an event of the SSH server,
 * with named attributes.
 */
package com.sshtools.common.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Event {

	private final Object source;
	private final int id;
	private final boolean state;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public Event(Object source, int id, boolean state) {
		this.source = source;
		this.id = id;
		this.state = state;
	}

	public Object getSource() {
		return source;
	}

	public int getId() {
		return id;
	}

	public boolean getState() {
		return state;
	}

	public Event addAttribute(String name, Object value) {
		if (value != null) {
			attributes.put(name, value);
		}
		return this;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
