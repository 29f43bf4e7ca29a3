/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): the client context of a
 * callback connection (one a node dialled in on, where this side is the SSH client), with the
 * factory of the server context the connection may switch to.
 */
package com.sshtools.server.callback;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SwitchingSshContext extends SshClientContext {

	private final String clientIdentifier;
	private final ProtocolContextFactory<SshServerContext> serverFactory;

	public SwitchingSshContext(SshEngine engine, String clientIdentifier, ProtocolContextFactory<SshServerContext> serverFactory)
			throws IOException, SshException {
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
