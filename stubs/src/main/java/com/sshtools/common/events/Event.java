/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): an event of the SSH engine,
 * with its id and attributes (the connection under CONNECTION).
 */
package com.sshtools.common.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Event {

	/** A connection began (its user is known). */
	public static final int CONNECTION_STARTED = -16777205;
	/** A connection signed in. */
	public static final int CONNECTION_AUTHENTICATED = -16777198;
	/** A connection ended. */
	public static final int CONNECTION_CLOSED = -16776961;

	public static final String CONNECTION = "CONNECTION";

	private final Object source;
	private final int id;
	private final boolean state;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public Event(Object source, int id, boolean state) {
		this.source = source;
		this.id = id;
		this.state = state;
	}

	public Event addAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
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
}
