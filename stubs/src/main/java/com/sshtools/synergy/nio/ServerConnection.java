/*
 * Stand-in for the maker's SSH library: the SshConnection of one Apache MINA SSHD server session.
 */
package com.sshtools.synergy.nio;

import com.sshtools.synergy.ssh.Connection;

import java.net.InetSocketAddress;

import org.apache.sshd.server.session.ServerSession;

public class ServerConnection extends Connection<ProtocolContext> {

	private final ServerSession session;

	public ServerConnection(ServerSession session, ProtocolContext context) {
		super(context);
		this.session = session;
		session.addSessionListener(new org.apache.sshd.common.session.SessionListener() {
			@Override
			public void sessionClosed(org.apache.sshd.common.session.Session s) {
				com.sshtools.common.ssh.ConnectionTasks.closed(ServerConnection.this);
			}
		});
	}

	@Override
	public String getRemoteIdentification() {
		return session.getClientVersion();
	}

	@Override
	public String getUsername() {
		var username = super.getUsername();
		return username == null ? session.getUsername() : username;
	}

	@Override
	public String getRemoteIPAddress() {
		return session.getClientAddress() instanceof InetSocketAddress a ? a.getAddress().getHostAddress()
				: String.valueOf(session.getClientAddress());
	}

	@Override
	public boolean isConnected() {
		return session.isOpen();
	}

	@Override
	public void disconnect() {
		session.close(false);
	}
}
