/*
 * Stand-in for the maker's SSH library: the SshConnection of one Apache MINA SSHD server session.
 */
package com.sshtools.synergy.nio;

import com.sshtools.common.ssh.SshConnection;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.session.ServerSession;

public class ServerConnection implements SshConnection {

	private final String uuid = UUID.randomUUID().toString();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final ServerSession session;
	private final ProtocolContext context;
	private String username;

	public ServerConnection(ServerSession session, ProtocolContext context) {
		this.session = session;
		this.context = context;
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
