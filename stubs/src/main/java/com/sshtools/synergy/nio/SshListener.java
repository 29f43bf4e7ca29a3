/*
 * Stand-in for the maker's SSH library: listens on an address and port and serves each accepted
 * connection with the context its ProtocolContextFactory makes, by Apache MINA SSHD. The context
 * gives the host keys, the password and public key authenticators, and the session channels
 * (shell and exec), and SFTP where the context's FileSystemPolicy has a file factory (MINA's SFTP
 * subsystem over the files it gives); elsewhere the sftp subsystem runs on the session channel.
 * Session channels get the client's pseudo terminal, environment and signals; once a client signs
 * in, the context's state listeners are told. Where the factory makes client contexts, the listener
 * serves callbacks instead (CallbackAcceptor): nodes that dial in and are signed in to as SSH servers.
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

/**
 * In this stub the listener serves connections with an Apache MINA SSHD server, unlike the real
 * library, where the listener runs on the engine's own non-blocking I/O.
 */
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
		// Keyboard-interactive sign-in is switched off in this stub, while the real server also
		// offers it where the context has a keyboard-interactive provider.
		server.setKeyboardInteractiveAuthenticator(null);
		server.setShellFactory(channel -> new SessionCommand(channel, null));
		server.setCommandFactory(SessionCommand::new);
		server.setChannelFactories(List.of(org.apache.sshd.server.channel.ChannelSessionFactory.INSTANCE,
				ForwardingChannel.factory(this::connection)));
		var sftp = new SftpSubsystemFactory();
		sftp.setFileSystemAccessor(AbstractFileSystem.ACCESSOR);
		server.setSubsystemFactories(List.of(new org.apache.sshd.server.subsystem.SubsystemFactory() {
			@Override
			public String getName() {
				return "sftp";
			}

			@Override
			public Command createSubsystem(ChannelSession channel) throws IOException {
				return context(channel.getSession()).getPolicy(FileSystemPolicy.class).getFileFactory() != null
						? sftp.createSubsystem(channel) : new SessionCommand(channel, null, "sftp");
			}
		}));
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
		server.addSessionListener(new org.apache.sshd.common.session.SessionListener() {
			@Override
			public void sessionEvent(org.apache.sshd.common.session.Session session, Event event) {
				if (event == Event.Authenticated && session instanceof ServerSession s) {
					var con = connection(s);
					var ctx = context(s);
					if (ctx.getConnectionManager() != null) {
						ctx.getConnectionManager().registerConnection(con);
					}
					for (var listener : ctx.getStateListeners()) {
						try {
							listener.authenticationComplete(con);
						} catch (RuntimeException e) {
							log.warn("Sign-in of {} not handled", con.getUsername(), e);
							s.close(true);
						}
					}
				}
			}

			@Override
			public void sessionClosed(org.apache.sshd.common.session.Session session) {
				var con = session.getAttribute(CONNECTION);
				if (con != null && con.getContext() instanceof SshServerContext ctx && ctx.getConnectionManager() != null) {
					ctx.getConnectionManager().unregisterConnection(con);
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
		private final String subsystem;

		SessionCommand(ChannelSession channel, String command) {
			this(channel, command, null);
		}

		SessionCommand(ChannelSession channel, String command, String subsystem) {
			this.channel = channel;
			this.command = command;
			this.subsystem = subsystem;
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
			var vars = new java.util.HashMap<>(env.getEnv());
			session.attach(in, out, err, status -> exitCallback.onExit(status));
			var term = vars.get(org.apache.sshd.server.Environment.ENV_TERM);
			if (term != null && !env.getPtyModes().isEmpty()) {
				var modes = new com.sshtools.synergy.ssh.TerminalModes();
				env.getPtyModes().forEach((mode, value) -> modes.setTerminalMode(mode.toInt(), value));
				session.requestPseudoTerminal(term, org.apache.commons.lang3.math.NumberUtils.toInt(vars.remove(org.apache.sshd.server.Environment.ENV_COLUMNS), 80),
						org.apache.commons.lang3.math.NumberUtils.toInt(vars.remove(org.apache.sshd.server.Environment.ENV_LINES), 24), modes);
				vars.remove(org.apache.sshd.server.Environment.ENV_TERM);
			}
			vars.forEach(session::setEnvironmentVariable);
			env.addSignalListener((ch, signal) -> {
				if (signal == org.apache.sshd.server.Signal.WINCH) {
					session.windowChanged(org.apache.commons.lang3.math.NumberUtils.toInt(env.getEnv().get(org.apache.sshd.server.Environment.ENV_COLUMNS), 80),
							org.apache.commons.lang3.math.NumberUtils.toInt(env.getEnv().get(org.apache.sshd.server.Environment.ENV_LINES), 24));
				} else {
					session.signal(signal.name());
				}
			});
			if (!(subsystem == null ? session.start(command) : session.subsystem(subsystem))) {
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
