/*
 * Stand-in for the maker's SSH library: serves an interface whose connections are callbacks. A node
 * dials in and speaks as the SSH server; this side is the SSH client, by Apache MINA SSHD over a
 * loopback relay to the accepted socket. The node names its user in a line sent before its version
 * line (RFC 4253 4.2 lets a server send such lines). This side signs in with the key the context's
 * MutualCallbackAuthenticator gives for that user and accepts only the host key it gives. The
 * connection's events (started, signed in, closed) go to EventServiceImplementation, the sign-in
 * and the end to the context's state listeners. Global requests the node sends go to the context's
 * global request handlers. Where the context is a SwitchingSshContext, a peer whose first line is
 * an SSH version line is an SSH client instead: it is served (over a loopback relay) by a listener
 * of the server contexts the switching context's server factory makes.
 */
package com.sshtools.server.callback;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.events.Event;
import com.sshtools.common.events.EventServiceImplementation;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallbackAcceptor {

	static Logger log = LoggerFactory.getLogger(CallbackAcceptor.class);

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final SshEngine engine;
	private final ProtocolContextFactory<?> factory;
	private final ServerSocket server;
	private final SshClient client;
	/** The host key each relay port's node must show. */
	private final Map<Integer, PublicKey> hostKeys = new ConcurrentHashMap<>();
	private static final org.apache.sshd.common.AttributeRepository.AttributeKey<CallbackConnection> CONNECTION = new org.apache.sshd.common.AttributeRepository.AttributeKey<>();
	private com.sshtools.synergy.nio.SshListener servers;

	public CallbackAcceptor(SshEngine engine, String address, int port, ProtocolContextFactory<?> factory) throws IOException {
		this.engine = engine;
		this.factory = factory;
		server = new ServerSocket(port, 50, InetAddress.getByName(address));
		client = SshClient.setUpDefaultClient();
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.setServerKeyVerifier((session, remote, key) -> remote instanceof InetSocketAddress a
				&& KeyUtils.compareKeys(hostKeys.get(a.getPort()), key));
		var handlers = new java.util.ArrayList<org.apache.sshd.common.channel.RequestHandler<org.apache.sshd.common.session.ConnectionService>>();
		if (client.getGlobalRequestHandlers() != null) {
			handlers.addAll(client.getGlobalRequestHandlers());
		}
		handlers.add(this::globalRequest);
		client.setGlobalRequestHandlers(handlers);
	}

	/**
	 * Hands a node's global request to the first handler of its context that supports it.
	 */
	private org.apache.sshd.common.channel.RequestHandler.Result globalRequest(org.apache.sshd.common.session.ConnectionService service,
			String request, boolean wantReply, org.apache.sshd.common.util.buffer.Buffer buffer) {
		var con = service.getSession().getAttribute(CONNECTION);
		if (con == null) {
			return org.apache.sshd.common.channel.RequestHandler.Result.Unsupported;
		}
		for (var handler : con.getContext().getGlobalRequestHandlers()) {
			if (java.util.Arrays.asList(handler.supportedRequests()).contains(request)) {
				try {
					var ok = handler.processGlobalRequest(new com.sshtools.common.ssh.GlobalRequest(request, buffer.getCompactData()),
							new com.sshtools.synergy.ssh.ConnectionProtocol<>(con), wantReply, new com.sshtools.common.util.ByteArrayWriter());
					return ok ? org.apache.sshd.common.channel.RequestHandler.Result.ReplySuccess
							: org.apache.sshd.common.channel.RequestHandler.Result.ReplyFailure;
				} catch (Exception e) {
					return org.apache.sshd.common.channel.RequestHandler.Result.ReplyFailure;
				}
			}
		}
		return org.apache.sshd.common.channel.RequestHandler.Result.Unsupported;
	}

	/**
	 * Serves an SSH client that came to a switching interface: relays it to the listener of the
	 * server contexts, the version line it sent first.
	 */
	private void serveClient(Socket socket, String versionLine) throws IOException {
		synchronized (this) {
			if (servers == null) {
				servers = new com.sshtools.synergy.nio.SshListener(engine, "127.0.0.1", 0,
						(ec, sc) -> ((SwitchingSshContext) factory.createContext(ec, sc)).getServerFactory().createContext(ec, sc));
				servers.start();
			}
		}
		try (var peer = new Socket(InetAddress.getLoopbackAddress(), servers.getPort())) {
			peer.getOutputStream().write((versionLine + "\r\n").getBytes(StandardCharsets.UTF_8));
			pipe(peer.getInputStream(), socket.getOutputStream(), socket, peer);
			try {
				socket.getInputStream().transferTo(peer.getOutputStream());
			} catch (IOException e) {
				// one side ended
			}
		}
	}

	public void start() {
		client.start();
		var thread = new Thread(this::accept, "callbacks-" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			log.warn("Could not stop the callbacks on port {}", getPort(), e);
		}
		client.stop();
		if (servers != null) {
			servers.stop();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				var socket = server.accept();
				var thread = new Thread(() -> serve(socket), "callback-" + socket.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					log.warn("Callback not accepted", e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		CallbackConnection con = null;
		try (socket; var relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			relay.setSoTimeout((int) TIMEOUT.toMillis());
			var in = socket.getInputStream();
			var username = readLine(in);
			if (username.startsWith("SSH-")) {
				if (factory.createContext(new SshEngineContext(engine), null) instanceof SwitchingSshContext) {
					serveClient(socket, username);
					return;
				}
				throw new IOException("The node named no user");
			}
			var context = (SshClientContext) factory.createContext(new SshEngineContext(engine), null);
			context.setUsername(username);
			con = new CallbackConnection(context, socket);
			con.setUsername(username);
			fire(Event.CONNECTION_STARTED, con);
			var store = context.getAuthenticators().stream().filter(MutualCallbackAuthenticator.class::isInstance)
					.map(a -> ((MutualCallbackAuthenticator) a).getStore()).findFirst()
					.orElseThrow(() -> new IOException("No mutual key authenticator"));
			var key = store.getPrivateKey(con);
			var hostKey = store.getPublicKey(con);
			if (key == null || hostKey == null) {
				throw new IOException("No keys for " + username);
			}
			hostKeys.put(relay.getLocalPort(), hostKey.getJCEPublicKey());
			var future = client.connect(username, "127.0.0.1", relay.getLocalPort());
			try (var peer = relay.accept()) {
				pipe(in, peer.getOutputStream(), socket, peer);
				pipe(peer.getInputStream(), socket.getOutputStream(), socket, peer);
				try (var session = future.verify(TIMEOUT).getSession()) {
					session.setAttribute(CONNECTION, con);
					session.addPublicKeyIdentity(key.toKeyPair());
					session.auth().verify(TIMEOUT);
					con.setSession(session);
					fire(Event.CONNECTION_AUTHENTICATED, con);
					for (var listener : context.getStateListeners()) {
						listener.connected(con);
					}
					session.waitFor(EnumSet.of(ClientSessionEvent.CLOSED), 0L);
				}
			} finally {
				hostKeys.remove(relay.getLocalPort());
			}
		} catch (Exception e) {
			log.info("Callback from {} ended: {}", socket.getRemoteSocketAddress(), e.getMessage());
		} finally {
			if (con != null) {
				fire(Event.CONNECTION_CLOSED, con);
				for (var listener : ((SshClientContext) con.getContext()).getStateListeners()) {
					try {
						listener.disconnected(con);
					} catch (RuntimeException e) {
						log.warn("Callback end not handled", e);
					}
				}
			}
		}
	}

	private static void fire(int id, CallbackConnection con) {
		EventServiceImplementation.getInstance().fireEvent(new Event(con, id, true).addAttribute(Event.CONNECTION, con));
	}

	private static String readLine(InputStream in) throws IOException {
		var line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (line.size() > 1024) {
				throw new IOException("Line too long");
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8).trim();
	}

	/**
	 * Copies in to out on a thread of its own; at the end closes both sockets.
	 */
	private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
		var thread = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException e) {
				// the other side ended
			} finally {
				try {
					a.close();
					b.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}, "callback-relay");
		thread.setDaemon(true);
		thread.start();
	}
}
