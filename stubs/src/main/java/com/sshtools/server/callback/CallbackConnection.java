/*
 * Stand-in for the maker's SSH library: the SshConnection of a callback (a node that dialled in,
 * served by this side as the SSH client over Apache MINA SSHD).
 */
package com.sshtools.server.callback;

import com.sshtools.client.SshClientContext;
import com.sshtools.synergy.ssh.Connection;

import java.net.Socket;

import org.apache.sshd.client.session.ClientSession;

public class CallbackConnection extends Connection<SshClientContext> {

	private final Socket socket;
	private volatile ClientSession session;

	public CallbackConnection(SshClientContext context, Socket socket) {
		super(context);
		this.socket = socket;
	}

	void setSession(ClientSession session) {
		this.session = session;
	}

	/**
	 * The signed-in SSH session, or null before sign-in.
	 */
	public ClientSession getSession() {
		return session;
	}

	@Override
	public String getRemoteIdentification() {
		return session == null ? "" : session.getServerVersion();
	}

	@Override
	public String getRemoteIPAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	@Override
	public boolean isConnected() {
		return session != null && session.isOpen();
	}

	@Override
	public void disconnect() {
		try {
			socket.close();
		} catch (java.io.IOException e) {
			// already closed
		}
	}
}
