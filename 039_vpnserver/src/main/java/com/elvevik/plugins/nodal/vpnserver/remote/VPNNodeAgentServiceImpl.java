/*
 * Tracks node agents attached over SSH and chooses the platform service each network runs on. An
 * agent's dbus command leads attachBus to bridge the SSH channel to a new unix socket, build a
 * D-Bus connection through it, and put the resulting AttachedVPNNodeAgent in the attached map by
 * UUID. A closed connection or a newer attach of the same agent removes it again. A network with
 * no node agent uses the local platform service, which CLOUD mode withholds. A network with an
 * agent uses that agent's platform and fails unless it is attached. The mode is the product's
 * single mode, or HYBRID otherwise.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.events.EventService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.MemoryPlatformService;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplementalImpl;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.VPNProduct;
import com.elvevik.plugins.proxy.callback.CallbackOrigin;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.elvevik.plugins.sshd.SSHDService;
import com.sshtools.common.events.Event;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps the node agents attached over SSH and picks the platform each network runs on: the local
 * host's, or an attached agent's reached over its bus. The modes are those of the product in force
 * (every mode where it is no VPN product); with several, HYBRID.
 */
@Service
public class VPNNodeAgentServiceImpl implements VPNNodeAgentService {

	static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentServiceImpl.class);

	/** The connection property the sign-in keeps the agent's record under. */
	static final String AGENT_PROPERTY = VPNNodeAgent.RESOURCE_KEY;

	/**
	 * One platform service for this host, shared by every local network; its context is also
	 * handed to each agent built in attachBus.
	 */
	private final PlatformService<?> local = new MemoryPlatformService();
	/**
	 * Attached agents by agent UUID, at most one per agent. The map is concurrent because attach
	 * threads and connection-close listeners change it.
	 */
	private final Map<String, AttachedVPNNodeAgent> attached = new ConcurrentHashMap<>();

	@Autowired
	private ProductService productService;

	@Autowired
	private EventService eventService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PlatformServiceSupplementalImpl localSupplemental;

	@Autowired
	@Lazy
	private SSHDeviceService deviceService;

	@Autowired
	@Lazy
	private SSHDService sshdService;

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// For the agents' list: an agent missing from the map shows as disconnected with an empty
		// address, and an unknown column name throws.
		var agent = attached.get(obj.getUuid());
		switch (column) {
		case "connected":
			return Html.i18n(VPNNodeAgent.RESOURCE_KEY, agent != null && agent.isOK() ? "connected" : "disconnected");
		case "remoteIp":
			return Html.span(agent == null ? "" : agent.getRemoteAddress());
		default:
			throw new UnsupportedOperationException(column + " is not a known dynamic column!");
		}
	}

	@Override
	public VPNNodeAgent updateNode(User user, String name, String hostname, String fingerprint) {
		// Looks up an existing agent device by name, gives it the new user and hostname, and saves
		// it.
		var agent = deviceService.getDevice(name, VPNNodeAgent.class);
		agent.setUser(user);
		agent.setDeviceInfo(hostname);
		deviceService.saveOrUpdate(agent);
		return agent;
	}

	@Override
	public VPNNodeAgent registerNode(User user, String name, String hostname, String fingerprint, long bootstrapExpires) {
		// Saves a new agent device with the given name, user and hostname.
		var agent = new VPNNodeAgent();
		agent.setName(name);
		agent.setUser(user);
		agent.setDeviceInfo(hostname);
		deviceService.saveOrUpdate(agent);
		return agent;
	}

	@Override
	public SshKeyPair serverKey() {
		try {
			// The checked IOException from reading the host key is rethrown as
			// UncheckedIOException.
			return sshdService.getHostKey();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent na) {
		return na == null ? Optional.empty() : Optional.ofNullable(attached.get(na.getUuid()));
	}

	@Override
	public void attachToNodeAgent(AttachedVPNNodeAgent na) {
		// The put comes before the listener. The listener detaches only while the map still holds
		// this exact instance, so closing a replaced connection never removes its successor.
		attached.put(na.getUuid(), na);
		var agent = (VPNNodeAgent) na.getOrigin().device();
		na.getConnection().addEventListener(evt -> {
			if (evt.getId() == Event.CONNECTION_CLOSED && attached.get(na.getUuid()) == na) {
				// The detach runs as the tenant recorded in the agent's origin.
				tenantService.executeAs(na.getOrigin().tenant(), () -> detachFromNodeAgent(agent));
			}
		});
		LOG.info("Node agent {} attached from {}", agent.getName(), na.getRemoteAddress());
		try {
			// If publishing the attached event throws, the error is logged and the agent stays in
			// the map.
			eventService.publishEvent(new VPNNodeAgentAttachedEvent(agent));
		} catch (RuntimeException e) {
			/* The agent stays attached where its networks cannot start */
			LOG.error("Networks of node agent {} not started.", agent.getName(), e);
		}
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice networkDevice) {
		return getAttachedNodeAgent(networkDevice.getClient().getNetwork());
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network) {
		return getAttachedNodeAgent(network.getNodeAgent());
	}

	@Override
	public void detachFromNodeAgent(VPNNodeAgent na) {
		// Removing first makes the detach happen once: a repeat call, or one for an agent never
		// attached, finds nothing and publishes nothing. The detached event is published even if
		// close throws.
		var agent = attached.remove(na.getUuid());
		if (agent != null) {
			LOG.info("Node agent {} detached", na.getName());
			try {
				agent.close();
			} finally {
				eventService.publishEvent(new VPNNodeAgentDetachedEvent(na));
			}
		}
	}

	@Override
	public PlatformService<?> forDevice(NetworkDevice networkDevice) {
		return forNetwork(networkDevice.getClient().getNetwork());
	}

	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(Network n) {
		// A local network gets the local supplemental only in a mode that allows a local platform.
		// A network with an agent gets its attached agent, which is itself a supplemental, or
		// empty when the agent is not attached.
		if (n.getNodeAgent() == null)
			return localPlatformService().map(l -> localSupplemental);
		return getAttachedNodeAgent(n).map(a -> a);
	}

	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice nd) {
		return supplementalFor(nd.getClient().getNetwork());
	}

	@Override
	public PlatformService<?> forNetwork(Network network) {
		// Unlike supplementalFor, this throws instead of returning empty: in CLOUD mode for a
		// local network, or when the network's agent is not attached.
		if (network.getNodeAgent() == null)
			return localPlatformService().orElseThrow(() -> new IllegalStateException(
					"Network " + network.getName() + " runs on this host, which mode " + resolveMode() + " does not allow."));
		return getAttachedNodeAgent(network).map(AttachedVPNNodeAgent::getPlatformService)
				.orElseThrow(() -> new IllegalStateException("Node agent " + network.getNodeAgent().getName() + " is not attached."));
	}

	@Override
	public Optional<PlatformService<?>> localPlatformService() {
		// CLOUD allows no platform on this host; HYBRID and ON_PREM both do.
		return resolveMode() == VPNMode.CLOUD ? Optional.empty() : Optional.of(local);
	}

	@Override
	public PlatformServiceSupplemental localPlatformServiceSupplemental() {
		return localSupplemental;
	}

	@Override
	public Optional<PlatformService<?>> currentPlatformService() {
		// When VPNNodeAgent.get() yields an agent, the result is its attached platform or empty.
		// Otherwise it is the local platform, which is empty in CLOUD.
		var agent = VPNNodeAgent.get();
		if (agent.isPresent())
			return getAttachedNodeAgent(agent.get()).map(AttachedVPNNodeAgent::getPlatformService);
		return localPlatformService();
	}

	@Override
	public PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent) {
		// Unlike the other supplemental lookups, an empty agent gives the local supplemental in
		// every mode.
		if (nodeAgent.isEmpty())
			return localSupplemental;
		return getAttachedNodeAgent(nodeAgent.get())
				.orElseThrow(() -> new IllegalStateException("Node agent " + nodeAgent.get().getName() + " is not attached."));
	}

	@Override
	public Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental() {
		var agent = VPNNodeAgent.get();
		if (agent.isPresent())
			return getAttachedNodeAgent(agent.get()).map(a -> a);
		return localPlatformService().map(l -> localSupplemental);
	}

	@Override
	public Stream<PlatformService<?>> allPlatformServices() {
		// Agents that are attached but not OK are left out, and the local platform, present
		// outside CLOUD, comes first.
		var agents = attached.values().stream().filter(AttachedVPNNodeAgent::isOK)
				.<PlatformService<?>>map(AttachedVPNNodeAgent::getPlatformService);
		return Stream.concat(localPlatformService().stream(), agents);
	}

	@Override
	public void rename(VPNNodeAgent agent, String name) {
		agent.setName(name);
		deviceService.saveOrUpdate(agent);
	}

	@Override
	public VPNMode resolveMode() {
		var modes = vpnModes();
		// Example: modes {CLOUD} resolve to CLOUD, while {CLOUD, ON_PREM} or an empty set resolve
		// to HYBRID. A product that is no VPNProduct yields all three modes, so HYBRID.
		return modes.size() == 1 ? modes.iterator().next() : VPNMode.HYBRID;
	}

	@Override
	public boolean isSystemTenantVPNAllowed() {
		return resolveMode() != VPNMode.CLOUD;
	}

	@Override
	public Set<VPNMode> vpnModes() {
		return productService.getProduct() instanceof VPNProduct p ? p.getModes() : EnumSet.allOf(VPNMode.class);
	}

	/**
	 * Takes the bus an agent signed in on this connection hands over on its "dbus" command: the
	 * channel is joined to a unix socket of this host, the agent's bus is reached through it, and
	 * the agent is attached. False where the connection is no agent's.
	 */
	boolean attachBus(SshConnection con, InputStream in, OutputStream out) {
		// The agent record comes from the connection property set at sign-in; without one, the
		// command is refused.
		if (!(con.getProperty(AGENT_PROPERTY) instanceof VPNNodeAgent agent))
			return false;
		// A connection with no tenant property works as the system tenant.
		var tenant = con.getProperty(SSHDHelper.TENANT_OBJECT) instanceof Tenant t ? t : tenantService.getSystemTenant();
		// Set-up runs on its own daemon thread, so attachBus returns true at once. Later failures
		// show only in the log and as a dropped connection.
		var thread = new Thread(() -> tenantService.executeAs(tenant, () -> {
			try {
				// Each attach gets a new temporary directory, so two agents never bind the same
				// socket path.
				var dir = Files.createTempDirectory("nodeagent");
				var path = dir.resolve("bus");
				var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
				server.bind(UnixDomainSocketAddress.of(path));
				// The bridge accepts the single D-Bus connection built below, then deletes the
				// socket file and its directory. The server socket closes when the try block ends,
				// so no second client is accepted.
				var bridge = new Thread(() -> {
					try (server) {
						var sock = server.accept();
						Files.deleteIfExists(path);
						Files.deleteIfExists(dir);
						// Channel to socket: copies in 32768-byte chunks until the agent's stream
						// ends, then half-closes the socket so the D-Bus side sees end of stream.
						pump(() -> {
							var buf = new byte[32768];
							int r;
							while ((r = in.read(buf)) != -1)
								sock.write(ByteBuffer.wrap(buf, 0, r));
							sock.shutdownOutput();
						});
						// Socket to channel: the buffer is not flipped, so bytes 0 to position are
						// the ones just read. Each read is written and flushed, and at end of
						// stream the channel's output is closed.
						pump(() -> {
							var buf = ByteBuffer.allocate(32768);
							try (sock) {
								while (sock.read(buf) != -1) {
									out.write(buf.array(), 0, buf.position());
									out.flush();
									buf.clear();
								}
								out.close();
							}
						});
					} catch (IOException e) {
						LOG.warn("Bus of node agent {} not joined.", agent.getName(), e);
					}
				}, "nodeagent-bus-" + agent.getName());
				bridge.setDaemon(true);
				// The bridge must be running before build(). The connect succeeds on the bound
				// socket, but the D-Bus handshake needs the pumps to carry its bytes to and from
				// the agent.
				bridge.start();

				var builder = DBusConnectionBuilder.forAddress("unix:path=" + path).withShared(false);
				// A positive SASL uid stored on the agent is set for authentication; zero or less
				// leaves the builder's default.
				if (agent.getSaslUid() > 0)
					builder.transportConfig().configureSasl().withSaslUid(agent.getSaslUid());
				var dbus = builder.build();
				// The origin records the SSH user name, the agent and the tenant, and the agent
				// reuses the local platform's context.
				var na = new AttachedVPNNodeAgent(con, null, new CallbackOrigin(con.getUsername(), agent, tenant), local.context());
				na.attachToBus(dbus);
				// Must run before attachToNodeAgent. Detach removes by UUID, so running it later
				// would remove the new entry instead of the stale one.
				getAttachedNodeAgent(agent).ifPresent(stale -> detachFromNodeAgent(agent));
				attachToNodeAgent(na);
			} catch (Exception e) {
				LOG.error("Node agent {} could not attach.", agent.getName(), e);
				// Any failure drops the SSH connection, and with it the channel the agent opened.
				con.disconnect();
			}
		}), "nodeagent-attach-" + agent.getName());
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	interface IOTask {
		void run() throws IOException;
	}

	/**
	 * Runs one copy loop on its own daemon thread. An IOException ends it quietly, since either
	 * end closing is how the bridge stops.
	 */
	private static void pump(IOTask task) {
		var t = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the agent or the bus has gone
			}
		}, "nodeagent-pump");
		t.setDaemon(true);
		t.start();
	}
}
