/*
 * Server-side SSH context for a proxy interface. The interface's security level configures the
 * SshServerContext superclass, and the interface is kept so getIface can return it later.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.plugins.sshd.SSHInterface;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

public class SshProxyContext extends SshServerContext {
	SSHInterface iface;
	
	public SshProxyContext(SshEngine engine, SSHProxyInterface iface) throws IOException, SshException {
		super(engine, iface.getSecurityLevel());
		this.iface = iface;
	}

	public SSHInterface getIface() {
		return iface;
	}
}
