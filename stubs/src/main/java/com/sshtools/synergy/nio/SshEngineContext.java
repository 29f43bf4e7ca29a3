/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): what a listener hands to the
 * context factory of each accepted connection.
 */
package com.sshtools.synergy.nio;

public class SshEngineContext {

	private final SshEngine engine;

	public SshEngineContext(SshEngine engine) {
		this.engine = engine;
	}

	public SshEngine getEngine() {
		return engine;
	}
}
