/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): the connection protocol of one
 * connection, as a global request handler sees it.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

public class ConnectionProtocol<T extends ProtocolContext> {

	private final SshConnection con;

	public ConnectionProtocol(SshConnection con) {
		this.con = con;
	}

	public SshConnection getConnection() {
		return con;
	}

	public String getUUID() {
		return con.getUUID();
	}
}
