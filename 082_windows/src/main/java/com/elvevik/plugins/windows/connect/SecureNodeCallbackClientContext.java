/*
 * A switching SSH context that also keeps the secure node interface it was built for, so later
 * code can get it back through getIface. The engine, client identifier and server context factory
 * go straight to the base class.
 */
package com.elvevik.plugins.windows.connect;

import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.SwitchingSshContext;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SecureNodeCallbackClientContext extends SwitchingSshContext {

	SecureNodeInterface iface;

	public SecureNodeCallbackClientContext(SshEngine engine, String clientIdentifier, SecureNodeInterface iface,
			ProtocolContextFactory<SshServerContext> serverFactory) throws IOException, SshException {
		super(engine, clientIdentifier, serverFactory);
		this.iface = iface;
	}
	
	public SecureNodeInterface getIface() {
		return iface;
	}
}
