/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): told of a connection's events.
 */
package com.sshtools.common.events;

public interface EventListener {

	void processEvent(Event evt);
}
