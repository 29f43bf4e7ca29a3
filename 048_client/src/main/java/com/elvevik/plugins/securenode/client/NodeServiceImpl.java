package com.elvevik.plugins.securenode.client;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.sshtools.common.publickey.SshKeyUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PublicKey;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps this node's configuration and holds its link to the server: the node dials the server's
 * Secure Node port and serves it as an SSH server (host key: this node's key; the one key let in:
 * the server's), naming itself in a line before its version. A lost link is dialled again after the
 * reconnect interval.
 */
@Service
public class NodeServiceImpl extends com.elvevik.api.entity.AbstractUUIDObjectServceImpl<NodeConfiguration>
		implements NodeService, StartupAware {

	static Logger log = LoggerFactory.getLogger(NodeServiceImpl.class);

	@Autowired
	private TenantAwareObjectDatabase<NodeConfiguration> database;

	@Autowired
	private TenantService tenantService;

	private volatile Link link;

	@Override
	public void onApplicationStartup() {
		tenantService.asSystem(() -> database.list(NodeConfiguration.class).forEach(this::connect));
	}

	@Override
	protected Class<NodeConfiguration> getResourceClass() {
		return NodeConfiguration.class;
	}

	@Override
	public String saveOrUpdate(NodeConfiguration configuration) {
		tenantService.asSystem(() -> super.saveOrUpdate(configuration));
		connect(configuration);
		return configuration.getUuid();
	}

	private synchronized void connect(NodeConfiguration configuration) {
		stop();
		try {
			link = new Link(configuration);
		} catch (IOException e) {
			throw new IllegalStateException("The node cannot link to its server: " + e.getMessage(), e);
		}
		link.start();
	}

	@PreDestroy
	public synchronized void stop() {
		if (link != null) {
			link.close();
			link = null;
		}
	}

	/**
	 * One node's link: its SSH server on a loopback port, and a thread that dials the server and
	 * relays between the two.
	 */
	static class Link extends Thread {

		private final NodeConfiguration configuration;
		private final SshServer server;
		private volatile boolean closed;
		private volatile Socket socket;

		Link(NodeConfiguration configuration) throws IOException {
			super("secure-node-" + configuration.getName());
			setDaemon(true);
			this.configuration = configuration;
			var hostKey = keyPair(configuration);
			PublicKey serverKey = SshKeyUtils.getPublicKey(configuration.getRemoteKey()).getJCEPublicKey();
			server = SshServer.setUpDefaultServer();
			server.setHost("127.0.0.1");
			server.setPort(0);
			server.setKeyPairProvider(session -> List.of(hostKey));
			server.setPasswordAuthenticator(null);
			server.setKeyboardInteractiveAuthenticator(null);
			server.setPublickeyAuthenticator((username, key, session) -> KeyUtils.compareKeys(serverKey, key));
			CoreModuleProperties.SERVER_EXTRA_IDENTIFICATION_LINES.set(server, configuration.getName());
			server.start();
		}

		private static java.security.KeyPair keyPair(NodeConfiguration configuration) throws IOException {
			try {
				return SshKeyUtils.getPrivateKey(configuration.getPrivateKey(), configuration.getPassphrase()).toKeyPair();
			} catch (Exception e) {
				throw new IOException("The node's key cannot be read: " + e.getMessage(), e);
			}
		}

		@Override
		public void run() {
			while (!closed) {
				try (var remote = new Socket(configuration.getHostname(), configuration.getPort());
						var local = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
					socket = remote;
					var back = new Thread(() -> copy(local, remote), getName() + "-in");
					back.setDaemon(true);
					back.start();
					copy(remote, local);
					back.join();
				} catch (IOException e) {
					log.info("Node {} has no link to {}:{}: {}", configuration.getName(), configuration.getHostname(),
							configuration.getPort(), e.getMessage());
				} catch (InterruptedException e) {
					return;
				}
				try {
					Thread.sleep(Math.max(1000, configuration.getReconnectInterval()));
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Copies from one socket to the other, then closes both.
		 */
		private static void copy(Socket from, Socket to) {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// the other side ended
			} finally {
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		void close() {
			closed = true;
			interrupt();
			try {
				if (socket != null) {
					socket.close();
				}
				server.stop(true);
			} catch (IOException e) {
				log.warn("Node link not closed", e);
			}
		}
	}
}
