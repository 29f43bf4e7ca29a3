/*
 * Stand-in for the maker's SSH library (com.sshtools.common.events): receives the SSH engine's
 * events.
 */
package com.sshtools.common.events;

public interface EventListener {

	void processEvent(Event evt);
}
