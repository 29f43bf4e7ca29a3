/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): something that happened on a
 * connection, with its id, state and attributes.
 */
package com.sshtools.common.events;

import java.util.Map;

public class Event {

	/**
	 * The id of the event sent when a connection closes.
	 */
	public static final int CONNECTION_CLOSED = 0xFF0000FF;

	private final int id;
	private final boolean state;
	private final Map<String, Object> attributes;

	public Event(int id, boolean state, Map<String, Object> attributes) {
		this.id = id;
		this.state = state;
		this.attributes = attributes;
	}

	public int getId() {
		return id;
	}

	public boolean getState() {
		return state;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
