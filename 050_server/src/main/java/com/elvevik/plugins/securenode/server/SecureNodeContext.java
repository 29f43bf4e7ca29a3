/*
 * Server-side SSH context for a Secure Node connection. It is created with the security level of
 * the interface that accepted the socket, keeps that interface, and getIface returns it as the
 * general SSHInterface type.
 */
package com.elvevik.plugins.securenode.server;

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
