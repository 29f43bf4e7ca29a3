/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): a channel of a connection.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

public abstract class ChannelNG<T extends ProtocolContext> {

	protected final SshConnection con;

	protected ChannelNG(SshConnection con) {
		this.con = con;
	}

	public SshConnection getConnection() {
		return con;
	}
}
