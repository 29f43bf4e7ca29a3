package com.elvevik.plugins.term;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Where a browser terminal connects to: a description, the connection, and the session channel
 * the terminal's shell runs on.
 */
public interface SshSessionFactory {

	/**
	 * Lines telling the terminal's user how connecting goes.
	 */
	interface ConnectingStateFeedback {

		void writeLine(String line) throws IOException;
	}

	String getConnectionInfo();

	SshConnection getConnection() throws IOException, SshException;

	default SessionChannelNG createSession(SshConnection con) {
		return new SessionChannelNG(con);
	}

	/**
	 * A session channel on the connection, with the listeners added.
	 */
	default SessionChannelNG openSession(SshConnection con, ConnectingStateFeedback feedback,
			ChannelEventListener... listeners) throws IOException, SshException {
		var session = createSession(con);
		Arrays.asList(listeners).forEach(session::addEventListener);
		con.openChannel(session);
		if (!session.getOpenFuture().waitForever().isSuccess()) {
			throw new IOException("Could not open session channel.");
		}
		return session;
	}

	/**
	 * Whether the connection is closed when the terminal closes.
	 */
	default boolean isDisconnectOnClose() {
		return true;
	}
}
