/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): the settings one side of a
 * connection is made with.
 */
package com.sshtools.synergy.nio;

import com.sshtools.common.ssh.SecurityLevel;

public abstract class ProtocolContext {

	private final SshEngine engine;
	private SecurityLevel securityLevel;

	protected ProtocolContext(SshEngine engine, SecurityLevel securityLevel) {
		this.engine = engine;
		this.securityLevel = securityLevel;
	}

	public SshEngine getEngine() {
		return engine;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
}
