/*
 * Stand-in for the maker's SSH library: listens on an address and port and serves each accepted
 * connection with the context its ProtocolContextFactory makes, by Apache MINA SSHD. The context
 * gives the host keys, the password and public key authenticators, and the session channels
 * (shell and exec), and SFTP where the context's FileSystemPolicy has a file factory (MINA's SFTP
 * subsystem over the files it gives). Where the factory makes client contexts, the listener serves
 * callbacks instead (CallbackAcceptor): nodes that dial in and are signed in to as SSH servers.
 */
package com.sshtools.synergy.nio;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.auth.Authenticator;
import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.auth.PasswordChangeException;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.jce.JavaPublicKey;
import com.sshtools.server.AbstractFileSystem;
import com.sshtools.server.SessionChannelNG;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.CallbackAcceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshListener {

	static Logger log = LoggerFactory.getLogger(SshListener.class);

	private static final AttributeKey<SshConnection> CONNECTION = new AttributeKey<>();

	private final SshEngine engine;
	private final ProtocolContextFactory<?> factory;
	private final SshServer server;
	private CallbackAcceptor callbacks;

	public SshListener(SshEngine engine, String address, int port, ProtocolContextFactory<?> factory) {
		this.engine = engine;
		this.factory = factory;
		server = SshServer.setUpDefaultServer();
		server.setHost(address);
		server.setPort(port);
		server.setKeyPairProvider(this::hostKeys);
		server.setPasswordAuthenticator((username, password, session) -> verifyPassword(session, username, password));
		server.setPublickeyAuthenticator((username, key, session) -> isAuthorizedKey(session, username, key));
		server.setKeyboardInteractiveAuthenticator(null);
		server.setShellFactory(channel -> new SessionCommand(channel, null));
		server.setCommandFactory(SessionCommand::new);
		var sftp = new SftpSubsystemFactory();
		sftp.setFileSystemAccessor(AbstractFileSystem.ACCESSOR);
		server.setSubsystemFactories(List.of(sftp));
		server.setFileSystemFactory(new FileSystemFactory() {
			@Override
			public Path getUserHomeDir(SessionContext session) {
				return null;
			}

			@Override
			public FileSystem createFileSystem(SessionContext session) throws IOException {
				var files = context(session).getPolicy(FileSystemPolicy.class).getFileFactory();
				if (files == null) {
					throw new IOException("No SFTP on this connection");
				}
				var con = connection(session);
				try {
					return new AbstractFileSystem(files.getFileFactory(con), con.getUsername());
				} catch (PermissionDeniedException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Comments sent after the software version in the server's version string (none where blank).
	 */
	public void setSoftwareVersionComments(String comments) {
		if (comments == null || comments.isBlank()) {
			CoreModuleProperties.SERVER_IDENTIFICATION.remove(server);
		} else {
			CoreModuleProperties.SERVER_IDENTIFICATION.set(server, server.getVersion() + " " + comments);
		}
	}

	public void start() throws IOException {
		if (servesCallbacks()) {
			callbacks = new CallbackAcceptor(engine, server.getHost(), server.getPort(), factory);
			callbacks.start();
			return;
		}
		server.start();
	}

	private boolean servesCallbacks() {
		try {
			return factory.createContext(new SshEngineContext(engine), null) instanceof SshClientContext;
		} catch (Exception e) {
			return false;
		}
	}

	public void stop() {
		if (callbacks != null) {
			callbacks.stop();
			return;
		}
		try {
			server.stop(true);
		} catch (IOException e) {
			log.warn("Could not stop the listener on port {}", server.getPort(), e);
		}
	}

	/**
	 * The port listened on (the one chosen where 0 was asked).
	 */
	public int getPort() {
		return callbacks != null ? callbacks.getPort() : server.getPort();
	}

	/**
	 * The connection of the session, with its context made on first need.
	 */
	SshConnection connection(SessionContext session) {
		var con = session.getAttribute(CONNECTION);
		if (con == null) {
			synchronized (session) {
				con = session.getAttribute(CONNECTION);
				if (con == null) {
					ProtocolContext context;
					try {
						context = factory.createContext(new SshEngineContext(engine), null);
					} catch (Exception e) {
						throw new IllegalStateException("No context for the connection: " + e.getMessage(), e);
					}
					con = new ServerConnection((ServerSession) session, context);
					session.setAttribute(CONNECTION, con);
				}
			}
		}
		return con;
	}

	private SshServerContext context(SessionContext session) {
		if (connection(session).getContext() instanceof SshServerContext ctx) {
			return ctx;
		}
		((ServerSession) session).close(true);
		throw new IllegalStateException("The listener serves server contexts only");
	}

	private Iterable<KeyPair> hostKeys(SessionContext session) {
		return context(session).getHostKeys().stream().map(SshKeyPair::toKeyPair).toList();
	}

	private boolean verifyPassword(ServerSession session, String username, String password) {
		var con = connection(session);
		con.setUsername(username);
		for (var provider : providers(session, PasswordAuthenticationProvider.class)) {
			try {
				if (provider.verifyPassword(con, username, password)) {
					return true;
				}
			} catch (PasswordChangeException | IOException e) {
				log.info("Password of {} refused: {}", username, e.getMessage());
			}
		}
		return false;
	}

	private boolean isAuthorizedKey(ServerSession session, String username, PublicKey key) {
		var con = connection(session);
		con.setUsername(username);
		for (var provider : providers(session, AbstractPublicKeyAuthenticationProvider.class)) {
			try {
				if (provider.isAuthorizedKey(new JavaPublicKey(key), con)) {
					return true;
				}
			} catch (IOException e) {
				log.info("Key of {} refused: {}", username, e.getMessage());
			}
		}
		return false;
	}

	private <T extends Authenticator> List<T> providers(ServerSession session, Class<T> type) {
		return context(session).getAuthenticationMechanismFactory().getProviders(type);
	}

	/**
	 * A shell or a command of a session: runs on the session channel the context's channel factory
	 * makes.
	 */
	class SessionCommand implements Command {

		private final ChannelSession channel;
		private final String command;
		private InputStream in;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback exitCallback;
		private SessionChannelNG session;

		SessionCommand(ChannelSession channel, String command) {
			this.channel = channel;
			this.command = command;
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.exitCallback = callback;
		}

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			var con = connection(channel.getSession());
			var factory = context(channel.getSession()).getChannelFactory();
			try {
				if (factory == null || !(factory.createChannel("session", con) instanceof SessionChannelNG s)) {
					throw new IOException("No session channels on this connection");
				}
				session = s;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
			env.getEnv().forEach(session::setEnvironmentVariable);
			session.attach(in, out, err, status -> exitCallback.onExit(status));
			if (!session.start(command)) {
				session.exit(1);
			}
		}

		@Override
		public void destroy(ChannelSession channel) {
			if (session != null) {
				session.close();
			}
		}
	}
}
