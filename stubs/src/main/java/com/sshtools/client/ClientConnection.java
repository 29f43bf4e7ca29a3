/*
 * Stand-in for the maker's SSH library: the SshConnection of a client's Apache MINA SSHD session.
 */
package com.sshtools.client;

import com.sshtools.synergy.ssh.Connection;

import java.net.InetSocketAddress;

import org.apache.sshd.client.session.ClientSession;

public class ClientConnection extends Connection<SshClientContext> {

	private final ClientSession session;

	public ClientConnection(ClientSession session, SshClientContext context) {
		super(context);
		this.session = session;
		session.addSessionListener(new org.apache.sshd.common.session.SessionListener() {
			@Override
			public void sessionClosed(org.apache.sshd.common.session.Session s) {
				com.sshtools.common.ssh.ConnectionTasks.closed(ClientConnection.this);
			}
		});
	}

	@Override
	public String getRemoteIdentification() {
		return session.getServerVersion();
	}

	/**
	 * Hears the connection's end (event CONNECTION_CLOSED).
	 */
	public void addEventListener(com.sshtools.common.events.EventListener listener) {
		// Only the session's close reaches the listener here; no other connection event is ever
		// passed on.
		session.addSessionListener(new org.apache.sshd.common.session.SessionListener() {
			@Override
			public void sessionClosed(org.apache.sshd.common.session.Session closed) {
				listener.processEvent(new com.sshtools.common.events.Event(ClientConnection.this,
						com.sshtools.common.events.Event.CONNECTION_CLOSED, true)
						.addAttribute(com.sshtools.common.events.Event.CONNECTION, ClientConnection.this));
			}
		});
	}

	public ClientSession getSession() {
		return session;
	}

	@Override
	public String getUsername() {
		var username = super.getUsername();
		return username == null ? session.getUsername() : username;
	}

	@Override
	public String getRemoteIPAddress() {
		return session.getConnectAddress() instanceof InetSocketAddress a ? a.getHostString()
				: String.valueOf(session.getConnectAddress());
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
