/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): the context of a listener that
 * serves two kinds of peer on one port. A peer whose identification names the client identifier is
 * an agent calling back: this side is its SSH client. Any other peer is an SSH client, served with a
 * server context from the server factory.
 */
package com.sshtools.server.callback;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;

public class SwitchingSshContext extends SshClientContext {

	private final String clientIdentifier;
	private final ProtocolContextFactory<SshServerContext> serverFactory;

	public SwitchingSshContext(SshEngine engine, String clientIdentifier, ProtocolContextFactory<SshServerContext> serverFactory) {
		super(engine, SecurityLevel.STRONG);
		this.clientIdentifier = clientIdentifier;
		this.serverFactory = serverFactory;
	}

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	public ProtocolContextFactory<SshServerContext> getServerFactory() {
		return serverFactory;
	}
}
