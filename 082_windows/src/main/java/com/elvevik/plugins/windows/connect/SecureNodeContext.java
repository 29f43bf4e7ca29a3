/*
 * An SSH server context for a secure node interface. It takes its security level from that
 * interface and keeps the interface, which getIface returns typed as the base SSHInterface.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.plugins.sshd.SSHInterface;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SecureNodeContext extends SshServerContext {

	SecureNodeInterface iface;
	
	public SecureNodeContext(SshEngine engine, SecureNodeInterface iface) throws IOException, SshException {
		super(engine, iface.getSecurityLevel());
		this.iface = iface;
	}

	public SSHInterface getIface() {
		return iface;
	}

}
