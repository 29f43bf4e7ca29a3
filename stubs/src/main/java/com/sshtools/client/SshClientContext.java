/*
 * Stand-in for the maker's SSH library (com.sshtools.client): the settings an outgoing connection
 * is made with: its engine, security level and host key check.
 */
package com.sshtools.client;

import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.synergy.nio.ProtocolContext;
import com.sshtools.synergy.nio.SshEngine;

public class SshClientContext extends ProtocolContext {

	private HostKeyVerification hostKeyVerification;

	public SshClientContext() {
		this(new SshEngine(), SecurityLevel.STRONG);
	}

	public SshClientContext(SshEngine engine, SecurityLevel securityLevel) {
		super(engine, securityLevel);
	}

	public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
		this.hostKeyVerification = hostKeyVerification;
	}

	/**
	 * The host key check, or null where every host key is accepted.
	 */
	public HostKeyVerification getHostKeyVerification() {
		return hostKeyVerification;
	}
}
