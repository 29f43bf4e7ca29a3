/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): told around each shell and
 * each command it runs.
 */
package com.sshtools.server.vsession;

public interface MshListener {

	default void started(String[] args, VirtualConsole console) {
	}

	default void finished(String[] args, VirtualConsole console) {
	}

	default void commandStarted(Command cmd, String[] args, VirtualConsole console) {
	}

	default void commandFinished(Command cmd, String[] args, VirtualConsole console) {
	}
}
