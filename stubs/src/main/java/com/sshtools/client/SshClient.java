/*
 * Stand-in for the maker's SSH library (com.sshtools.client): a connection to an SSH server, made
 * and signed in by Apache MINA SSHD. The builder connects (the host key is checked by the context's
 * HostKeyVerification, where it has one); authenticate tries one way of signing in.
 */
package com.sshtools.client;

import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.jce.JavaPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.AttributeRepository.AttributeKey;

public class SshClient implements Closeable {

	/**
	 * The host key check of a connection, kept with it for the engine's server key verifier.
	 */
	public static final AttributeKey<HostKeyVerification> HOST_KEY_VERIFICATION = new AttributeKey<>();

	private static final long CONNECT_TIMEOUT = 30000L;

	private final ClientSession session;
	private final SshClientContext context;
	private ClientConnection connection;

	SshClient(ClientSession session, SshClientContext context) {
		this.session = session;
		this.context = context;
	}

	/**
	 * A client on a connection made already (e.g. an agent's that called back).
	 */
	public SshClient(com.sshtools.common.ssh.SshConnection connection) {
		this(SessionChannelNG.sessionOf(connection), (SshClientContext) connection.getContext());
		this.other = connection;
	}

	private com.sshtools.common.ssh.SshConnection other;

	public static class SshClientBuilder {

		public static ConnectionBuilder create(com.sshtools.common.ssh.SshConnection connection) {
			return new ConnectionBuilder(connection);
		}

		private String host;
		private int port = 22;
		private String username;
		private SshClientContext context;
		private String password;
		private com.sshtools.common.ssh.components.SshKeyPair[] identities;

		public static SshClientBuilder create() {
			return new SshClientBuilder();
		}

		public SshClientBuilder withTarget(String host, int port) {
			this.host = host;
			this.port = port;
			return this;
		}

		public SshClientBuilder withHost(String host) {
			this.host = host;
			return this;
		}

		public SshClientBuilder withPort(int port) {
			this.port = port;
			return this;
		}

		/**
		 * Signs in with the keys when the client is built.
		 */
		public SshClientBuilder withIdentities(com.sshtools.common.ssh.components.SshKeyPair... identities) {
			this.identities = identities;
			return this;
		}

		/**
		 * Signs in with the password when the client is built (after any keys).
		 */
		public SshClientBuilder withPassword(String password) {
			this.password = password;
			return this;
		}

		public SshClientBuilder withUsername(String username) {
			this.username = username;
			return this;
		}

		public SshClientBuilder withSshContext(SshClientContext context) {
			this.context = context;
			return this;
		}

		public SshClient build() throws IOException, SshException {
			var ctx = context == null ? new SshClientContext() : context;
			var client = ctx.getEngine().getClient();
			if (!(client.getServerKeyVerifier() instanceof ContextKeyVerifier)) {
				client.setServerKeyVerifier(new ContextKeyVerifier());
			}
			var attributes = ctx.getHostKeyVerification() == null ? AttributeRepository.ofAttributesMap(Map.of())
					: AttributeRepository.ofKeyValuePair(HOST_KEY_VERIFICATION, ctx.getHostKeyVerification());
			var session = client.connect(username, host, port, attributes).verify(CONNECT_TIMEOUT).getSession();
			try {
				session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.WAIT_AUTH,
						ClientSession.ClientSessionEvent.CLOSED), CONNECT_TIMEOUT);
				if (!session.isOpen()) {
					throw new SshException("The connection to " + host + ":" + port + " was closed (host key refused?)");
				}
			} catch (SshException e) {
				session.close(true);
				throw e;
			}
			var built = new SshClient(session, ctx);
			if (identities != null || password != null) {
				var signedIn = (identities != null && built.authenticate(new KeyPairAuthenticator(identities), CONNECT_TIMEOUT))
						|| (password != null && built.authenticate(new PasswordAuthenticator(password), CONNECT_TIMEOUT));
				if (!signedIn) {
					built.close();
					throw new SshException("Authentication to " + host + ":" + port + " failed");
				}
			}
			return built;
		}
	}

	/**
	 * Builds a client on a connection made already.
	 */
	public static class ConnectionBuilder extends SshClientBuilder {

		private final com.sshtools.common.ssh.SshConnection connection;

		ConnectionBuilder(com.sshtools.common.ssh.SshConnection connection) {
			this.connection = connection;
		}

		@Override
		public SshClient build() {
			return new SshClient(connection);
		}
	}

	/**
	 * Accepts a server's host key where its connection has no host key check, else asks the check.
	 */
	static class ContextKeyVerifier implements ServerKeyVerifier {

		@Override
		public boolean verifyServerKey(ClientSession session, SocketAddress remoteAddress,
				PublicKey serverKey) {
			var context = session.getConnectionContext();
			var check = context == null ? null : context.getAttribute(HOST_KEY_VERIFICATION);
			if (check == null) {
				return true;
			}
			var host = remoteAddress instanceof InetSocketAddress a ? a.getHostString() : String.valueOf(remoteAddress);
			try {
				return check.verifyHost(host, new JavaPublicKey(serverKey));
			} catch (SshException e) {
				return false;
			}
		}
	}

	/**
	 * Tries one way of signing in; true where the server accepted it.
	 */
	public boolean authenticate(ClientAuthenticator authenticator, long timeout) throws IOException, SshException {
		if (isAuthenticated()) {
			return true;
		}
		if (authenticator instanceof PasswordAuthenticator p) {
			session.addPasswordIdentity(p.getPassword());
		} else if (authenticator instanceof KeyPairAuthenticator k) {
			k.getKeys().forEach(pair -> session.addPublicKeyIdentity(pair.toKeyPair()));
		} else {
			throw new SshException("Unsupported authenticator " + authenticator.getClass().getName());
		}
		try {
			var future = session.auth();
			return future.await(timeout, TimeUnit.MILLISECONDS) && future.isSuccess();
		} finally {
			if (authenticator instanceof PasswordAuthenticator p) {
				session.removePasswordIdentity(p.getPassword());
			} else if (authenticator instanceof KeyPairAuthenticator k) {
				k.getKeys().forEach(pair -> session.removePublicKeyIdentity(pair.toKeyPair()));
			}
		}
	}

	public boolean isAuthenticated() {
		return session.isAuthenticated();
	}

	public boolean isConnected() {
		return session.isOpen();
	}

	/**
	 * Runs the command on the server and gives what it printed (output and errors).
	 */
	public String executeCommand(String command) throws IOException {
		var out = new ByteArrayOutputStream();
		try (var channel = session.createExecChannel(command)) {
			channel.setOut(out);
			channel.setErr(out);
			channel.open().verify(CONNECT_TIMEOUT);
			channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofMillis(CONNECT_TIMEOUT));
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	public SessionChannelNG openSessionChannel() throws SshException {
		return openSessionChannel(true);
	}

	/**
	 * A session channel on the connection, opened when it starts a shell, a command or a subsystem.
	 */
	public SessionChannelNG openSessionChannel(boolean waitForOpen) throws SshException {
		if (!isConnected()) {
			throw new SshException("The connection is closed");
		}
		return new SessionChannelNG(getConnection());
	}

	public SshClientContext getContext() {
		return context;
	}

	/**
	 * The connection, for session channels.
	 */
	public com.sshtools.common.ssh.SshConnection getConnection() {
		if (other != null) {
			return other;
		}
		if (connection == null) {
			connection = new ClientConnection(session, context);
		}
		return connection;
	}

	/**
	 * The MINA session of this connection.
	 */
	public ClientSession getSession() {
		return session;
	}

	public String getRemoteIdentification() {
		return session.getServerVersion();
	}

	public void disconnect() {
		session.close(false);
	}

	@Override
	public void close() {
		disconnect();
	}
}
