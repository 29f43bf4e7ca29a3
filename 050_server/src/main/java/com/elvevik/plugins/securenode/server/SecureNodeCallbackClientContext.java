/*
 * SSH client context for a callback connection that passes the engine, client identifier and
 * server-context factory to its switching base class. It also keeps the Secure Node interface that
 * accepted the socket, so later code can reach that interface's settings.
 */
package com.elvevik.plugins.securenode.server;

import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.SwitchingSshContext;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SecureNodeCallbackClientContext extends SwitchingSshContext {

	SecureNodeInterface iface;
	
	public SecureNodeCallbackClientContext(SshEngine engine, String clientIdentifier, SecureNodeInterface iface, ProtocolContextFactory<SshServerContext> serverFactory) throws IOException, SshException {
		super(engine, clientIdentifier, serverFactory);
		this.iface = iface;
	}
	
	public SecureNodeInterface getIface() {
		return iface;
	}

}
