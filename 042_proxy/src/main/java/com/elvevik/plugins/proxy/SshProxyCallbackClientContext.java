/*
 * Builds the SSH context for a callback client. It passes the engine, identifier and server
 * context factory to SwitchingSshContext, uses the identifier as the software version comment, and
 * keeps the proxy interface for getIface.
 */
package com.elvevik.plugins.proxy;

import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.SwitchingSshContext;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SshProxyCallbackClientContext extends SwitchingSshContext {

	SSHProxyInterface iface;
	
	public SshProxyCallbackClientContext(SshEngine engine, String clientIdentifier, SSHProxyInterface iface,
			ProtocolContextFactory<SshServerContext> serverFactory)
			throws IOException, SshException {
		super(engine, clientIdentifier, serverFactory);
		
		setSoftwareVersionComments(clientIdentifier);
		this.iface = iface;
	}

	public SSHProxyInterface getIface() {
		return iface;
	}
}
