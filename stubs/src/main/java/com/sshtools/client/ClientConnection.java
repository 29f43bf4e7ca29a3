/*
 * Stand-in for the maker's SSH library: the SshConnection of a client's Apache MINA SSHD session.
 */
package com.sshtools.client;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.client.session.ClientSession;

public class ClientConnection implements SshConnection {

	private final String uuid = UUID.randomUUID().toString();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final ClientSession session;
	private final SshClientContext context;
	private String username;

	public ClientConnection(ClientSession session, SshClientContext context) {
		this.session = session;
		this.context = context;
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
	public String getUUID() {
		return uuid;
	}

	@Override
	public String getUsername() {
		return username == null ? session.getUsername() : username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public ProtocolContext getContext() {
		return context;
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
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
