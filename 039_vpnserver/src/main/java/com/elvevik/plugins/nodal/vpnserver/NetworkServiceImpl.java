/*
 * Creates, validates, starts, stops and reconciles VPN networks, keeping each stored Network in
 * step with a live adapter on either the local platform or an attached node agent. Runtime state
 * (tenant, network, open VPN and address pool) is held in networkStateService, and most decisions
 * branch on whether a network has such state. At startup it applies any configured default
 * gateway, brings up networks that have no node agent, and registers event handlers that restart
 * networks when networks, clients, devices or the global configuration change. Starting builds a
 * lease pool, leases an address to every device, adds authorized devices as peers, then opens the
 * VPN on the platform's queue before recording state. Saving a network first passes through
 * beforeSave, which checks names, mode, ports and ranges and fills in the interface name and keys.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.TenantJobRunner;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.nodal.core.lib.NATMode;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv4Range;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;
import com.elvevik.nodal.core.lib.ipmath.Ipv6Range;
import com.elvevik.nodal.core.lib.util.IpUtil;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStartedEvent;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStoppedEvent;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentAttachedEvent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentDetachedEvent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.DistributedRunnable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.freedesktop.dbus.exceptions.NotConnected;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkServiceImpl extends AbstractUUIDObjectServceImpl<Network> implements NetworkService, TenantAware,  DynamicColumnService, StartupAware {

	final static Logger LOG = LoggerFactory.getLogger(NetworkServiceImpl.class);
	
	/**
	 * Turns networks and devices into adapter builders, VPN objects, peers, endpoints and
	 * interface names.
	 */
	@Autowired
	private Driver driver; 
	
	@Autowired
	private EventService eventService; 
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private TenantAwareObjectDatabase<NetworkClient> clientDatabase; 
	
	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase; 
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase; 

	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private I18nService i18nService; 
	
	@Autowired
	private VPNNodeAgentService nodeAgentService; 
	
	@Autowired
	private AuthenticationPolicyService policyService; 
	
	@Autowired
	private PermissionService permissionService;

	@Autowired
	private NetworkInterfaceService networkInterfaceService;
	
	@Autowired
	private NetworkClientService networkClientService;

	/**
	 * Runtime state per running network; get returns null for a network without recorded state,
	 * and stopNetwork and networkUpdated rely on that.
	 */
	@Autowired
	private NetworkStateService networkStateService;

	/**
	 * Global VPN settings, read here for the default gateway and compared in configurationChanged.
	 */
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	@Autowired
	private SchedulerService schedulerService;
	
	@Autowired
	private CacheService cacheService;
	
	/**
	 * Decides in buildDistributedPool whether lease pools are backed by clustered caches.
	 */
	@Autowired
	private ClusterManager clusterManager;

	/**
	 * Only authorized devices can be de-authorized; anything else throws IllegalStateException,
	 * which is why existingInterface checks isAuthorized first. A device whose client longevity is
	 * not PERMANENT is deleted outright, while a permanent one is kept, flagged and saved, so
	 * startNetwork still leases it an address but leaves it out of the peers.
	 */
	@Override
	public void deauthorize(NetworkDevice device) { 
		if(device.isAuthorized()) {
			if (device.getClient().getLongevity()!=Longevity.PERMANENT) {
				LOG.info("De-authorzing {} device {} deletes it.", device.getClient().getLongevity(), device.getPublicKey());
				deviceDatabase.delete(device);	
			}
			else {
				device.deauthorize();
				deviceDatabase.saveOrUpdate(device);
			}
		}
		else {
			throw new IllegalStateException("Already de-authorized");
		}
	}
	
	/**
	 * Creates the system VPN client policy for a tenant once, only when no policy exists under
	 * that key; it requires a password on the first page and applies to the everyone role.
	 */
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		if (!policyService.hasPolicy("vPNAuthenticationPolicy")) {
			VPNAuthenticationPolicy policy = new VPNAuthenticationPolicy();
			policy.setName("VPN Client Policy");
			policy.setPasswordOnFirstPage(true);
			policy.setPasswordRequired(true);
			policy.setSystem(true);
			policy.setRoles(Set.of(roleService.getEveryoneRole()));
			policyService.saveOrUpdate(policy);
		}
	}

	/**
	 * A device counts as connected only if its network has runtime state, the adapter reports a
	 * peer for its public key, and that peer's last handshake is non-zero and younger than the
	 * client's handshake timeout in seconds. Example: handshake at second 1000, now 1100, timeout
	 * 180 gives 100 < 180, so connected; with a timeout of 90 it is not.
	 */
	@Override
	public boolean isConnected(NetworkDevice device) {
		var client = device.getClient();
		var network = client.getNetwork();
		var state = networkStateService.get(network);
		if(state != null) {
			try {
				var peerOr = state.vpn().information().peer(device.getPublicKey());
				if(peerOr.isEmpty())
					return false;
				
				var peer = peerOr.get();
				var lastHandshake = peer.lastHandshake();
				// A zero epoch second is read as no handshake yet, so the peer is not connected.
				if(lastHandshake.getEpochSecond() == 0)
					return false;
				else {
					var now = Instant.now();
					return now.getEpochSecond() - lastHandshake.getEpochSecond() < client.getHandshakeTimeout();
				}
			} catch (IOException e) {
				if(LOG.isDebugEnabled())
					LOG.warn("Failed to get status of peer.", e);
				return false;
			}
		}
		else
			return false;
	}

	/**
	 * Runs in three steps: applies the configured default gateway, initialises networks bound to
	 * the local platform, then registers the event handlers below. Networks tied to a node agent
	 * are left for nodeAttached to bring up once the node connects.
	 */
	@Override
	public void onApplicationStartup() {
		
		// If there is any kind or pre-set gateway address
		try(var ctx = permissionService.systemContext()) {
			// Read inside a system permission context, closed by the try-with-resources once the
			// gateway step is done.
			var vpnConfig = config.getObject(VPNConfiguration.class);
			// A gateway is applied only when both its address and its interface are set.
			if(StringUtils.isNotBlank(vpnConfig.getGatewayAddress()) && StringUtils.isNotBlank(vpnConfig.getGatewayInterface())) {
				// Check it still exists on this host
				nodeAgentService.allPlatformServices().forEach(platformService -> {
					// Each platform service is checked separately; one that does not know the
					// interface only logs a warning, and a failure on one does not stop the
					// others.
					if(platformService.addressExists(vpnConfig.getGatewayInterface())) {
						try {
							LOG.info("Application set default gateway of {} via {}", vpnConfig.getGatewayInterface(), vpnConfig.getGatewayAddress());
							platformService.defaultGateway(Optional.of(new PlatformService.Gateway(vpnConfig.getGatewayInterface(), vpnConfig.getGatewayAddress())));
						}
						catch(Exception e) {
							LOG.error("Failed to set default gateway.", e);
						}
					}
					else {
						LOG.warn("Application set default gateway of {} via {} does not exist, ignoring", vpnConfig.getGatewayInterface(), vpnConfig.getGatewayAddress());
					}
				});
			}
		}


		// A null node agent means the network runs on the local platform. An IllegalStateException
		// out of initNetwork is logged, with the stack trace only at debug level, and the loop
		// carries on with the next network.
		networkDatabase.list(Network.class).forEach(nwk -> {
			if(nwk.getNodeAgent() == null) {
				LOG.info("Initialising local network {}.", nwk.getName());
				try {
					initNetwork(nwk);
				}
				catch(IllegalStateException ise) {
					if(LOG.isDebugEnabled()) {
						LOG.error("Failed to initialise local platform service, probably misconfiguration. "
								+ "Networks exist that are configured to use the local platform, be the mode prevents this. "
								+ "Try changing the mode to HYBRID, and correcting network interfaces to use nodes. ", ise);
					}
					else {
						LOG.error("Failed to initialise local platform service, probably misconfiguration. "
								+ "Networks exist that are configured to use the local platform, be the mode prevents this. "
								+ "Try changing the mode to HYBRID, and correcting network interfaces to use nodes. {}", ise.getMessage());
					}
				}
			}
			else {
				if(LOG.isInfoEnabled())
					LOG.info("Skipping initialised of network {}, as it attached to a node. Waiting for node to reconnect.", nwk.getName());
			}
		});

		eventService.created(Network.class, evt -> networkCreated(evt));
		eventService.updated(VPNConfiguration.class, evt -> configurationChanged(evt));
		eventService.updated(NetworkClient.class, evt -> networkClientUpdated(evt));
		eventService.updated(Network.class, evt -> networkUpdated(evt));
		eventService.deleted(Network.class, evt -> networkDeleted(evt));
		eventService.on(VPNNodeAgentAttachedEvent.class, evt -> nodeAttached(evt));
		eventService.on(VPNNodeAgentDetachedEvent.class, evt -> nodeDetached(evt));	
		// Only successful started events with isRemote true are handled: the pool and VPN are
		// rebuilt from the node's current adapter configuration and recorded as state for the
		// current tenant.
		eventService.on(NetworkStartedEvent.class, evt -> {
			if(evt.isRemote() && evt.getState() == EventState.SUCCESS) {
				if(LOG.isInfoEnabled()) 
					LOG.info("Network {} started on remote node {}, synchronizing state.", evt.getObject().getName(), evt.getObject().getNodeAgent());
				
				var platformService = nodeAgentService.forNetwork(evt.getObject());
				var adapter = platformService.adapter(evt.getObject().getIface());
				var pool = buildPool(evt.getObject());
				var vpn = driver.networkToVpn(evt.getObject(), adapter.configuration());
				networkStateService.newState(tenantService.getCurrentTenant(), evt.getObject(), vpn, pool);
			}
		});
		// Every stopped event drops the state, including ones carrying a failure from stopNetwork.
		eventService.on(NetworkStoppedEvent.class, evt -> networkStateService.remove(evt.getObject()));
		
		/* A new device of a running network leases its address and becomes a peer as the network restarts */
		eventService.created(NetworkDevice.class, evt -> {
			var network = evt.getObject().getClient().getNetwork();
			try {
				// A network that is not active is left alone; the new device is leased the next
				// time the network starts. The IOException is wrapped because the handler cannot
				// throw checked exceptions.
				if (networkStateService.isActive(network)) {
					stopNetwork(network);
					startNetwork(network);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		
		/* Delete any pending inactivity check when the device is deleted. */
		eventService.deleted(NetworkDevice.class, evt -> {
			String uuidForPubkey;
			try {
				// The task id is a name-based UUID of the public key's UTF-8 bytes, so the same
				// key always yields the same id, and cancelTask only finds a task scheduled under
				// that exact id.
				uuidForPubkey = UUID.nameUUIDFromBytes(evt.getObject().getPublicKey().getBytes("UTF-8")).toString();
			} catch (UnsupportedEncodingException e) {
				throw new UncheckedIOException(e);
			}
			LOG.info("Device {} [{}] deleted, cancelling any pending inactivity timers.", evt.getObject().getPublicKey(), uuidForPubkey);
			schedulerService.cancelTask(uuidForPubkey, false);
		});
		
	}

	/**
	 * Renders the endpoint, pool, activity and running columns for a network row; the row is
	 * reloaded by UUID, and any other column name throws UnsupportedOperationException.
	 */
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {

		var network = getObjectByUUID(obj.getUuid());
		
		switch(column) { 
		case "endpoint":
			var span = new Element("span");
			// The endpoint is followed by an "@" separator and either a local label or a link to
			// the node agent.
			span.appendChild(Html.span(driver.endpoint(network, "")));
			span.appendChild(Html.span("  @  ", "text-muted", "ml-1", "mr-1"));
			span.appendChild(createNodeHtml(column, obj, network));
			return span;
		case "pool":
			return Html.span(getObjectByUUID(obj.getUuid()).getPoolRange());
		case "activity": {
			
			// Two series divs, TX and RX, point at the usage API for this interface at minute
			// resolution; the surrounding chart is set to refresh every 60.
			var tx = Html.div("jad-micro-usage-series").
				attr("id", "networksMicroUsageTX-" + network.getIface()).
				attr("data-micro-usage-series-name", "TX").
				attr("data-micro-usage-chart-url", "/app/api/usage/all/vpn,MINUTE," + network.getIface() + ",txbps/1");
			var rx = Html.div("jad-micro-usage-series").
				attr("id", "networksMicroUsageRX-" + network.getIface()).
				attr("data-micro-usage-series-name", "RX").
				attr("data-micro-usage-chart-url", "/app/api/usage/all/vpn,MINUTE," + network.getIface() + ",rxbps/1");
			return Html.div("jad-micro-usage-chart").
			attr("id", "networksMicroUsage").
			attr("data-micro-usage-chart-refresh", "60").
			attr("data-micro-usage-chart-name", "networksMicroUsage").
			appendChild(tx).
			appendChild(rx);
		}
		// The switch shows green and checked when active, red and unchecked when inactive, and
		// amber, disabled and badged offline when the network belongs to a node agent that is not
		// attached.
		case "running": {
			var as = new Element("span");
			as.addClass("form-check").addClass("form-switch");
			var input = Html.input("checkbox", "enableNet", "");
			input.addClass("enableDisableNet");
			input.dataset().put("net", network.getName());
			// With an attached agent the active state decides; without one, a network with no node
			// agent is local and is treated the same way, while one assigned to a node agent that
			// is not attached counts as offline.
			nodeAgentService.getAttachedNodeAgent(network).ifPresentOrElse(
					nag -> {
						if(networkStateService.isActive(network)) {
							as.appendChild(Html.i("fa-solid", "fa-network-wired", "text-success", "me-1"));
							input.attr("checked", "");
						}
						else
							as.appendChild(Html.i("fa-solid", "fa-network-wired", "text-danger", "me-1"));
					}, 
					() -> {
						if(network.getNodeAgent() == null) {
							if(networkStateService.isActive(network)) {
								as.appendChild(Html.i("fa-solid", "fa-network-wired", "text-success", "me-1"));
								input.attr("checked", "");
							}
							else
								as.appendChild(Html.i("fa-solid", "fa-network-wired", "text-danger", "me-1"));
						}
						else {
							as.appendChild(Html.i("fa-solid", "fa-network-wired", "text-warning", "me-1"));
							as.appendChild(Html.i18n("networks", "node.offline").addClass("badge round-pill bg-warning"));
							input.attr("disabled", "");
						}
					});
			input.attr("role", "switch");
			input.addClass("form-check-input");
			as.appendChild(input);
			return as;
		}
		default:
			throw new UnsupportedOperationException(column + " is not a known dynamic column!");
		}
	}
	
	/**
	 * Gives the node label for the endpoint column: a local label when no node agent is set,
	 * otherwise a link to the agent's view page showing its name.
	 */
	private Element createNodeHtml(String column, AbstractObject obj, Network network) {
		if(network.getNodeAgent() == null)
			return Html.i18n("networks", "node.local");
		else
			return Html.a("/app/ui/view/vpnNodeAgents/" + network.getNodeAgent().getUuid(), column).
					text(network.getNodeAgent().getName());
	}

	/**
	 * Looks a network up by exact name through the inherited object database.
	 */
	@Override
	public Network getByName(String name) {
		return objectDatabase.get(Network.class, SearchField.eq("name", name));
	}

	/**
	 * Starts a network in order: build the pool, lease an address to each device and save it, add
	 * authorized devices as peers, build the adapter configuration and VPN, then open it on the
	 * platform's queue. State is recorded and NetworkStartedEvent published only after the VPN has
	 * opened; buildPool throws IllegalArgumentException when the range overlaps another running
	 * network.
	 */
	@Override
	public void startNetwork(Network network) throws IOException {

		if (LOG.isInfoEnabled())
			LOG.info("Starting network {}", network.getName());

		/* Load up the peers. De-authorized devices are not added as peers. */

		var pool = buildPool(network);
		var platformService = nodeAgentService.forNetwork(network);
		var bldr = driver.networkToVpnAdapterBuilder(network);
		 
		for (var dev : allDevicesForNetwork(network)) {
			// An existing lease in the pool wins; the stored address is then overwritten from that
			// lease so the saved device matches the pool.
			var lease = dev.getClient().getLease(dev, pool).orElse(null);
			if (lease != null) {
				// All is good, this device is already leased
				LOG.info("  Already has lease for {} to {} [{}]", lease.ipAddress(), dev.getUuid(), dev.publicKey);
				dev.setIpAddress(lease.ipAddress().toString());
			} else {
				// A device with a stored address first tries to renew that address, and falls back
				// to a fresh lease when the pool rejects it with IllegalArgumentException, for
				// example when the address lies outside a changed range.
				if (StringUtils.isNotBlank(dev.getIpAddress())) {
					LOG.info("  Renewing lease for {} to {} []", dev.getIpAddress(), dev.getUuid(), dev.publicKey);
					try {
						dev.getClient().renewLease(dev, pool);
					}
					catch(IllegalArgumentException iae) {
						LOG.info("    Failed - leasing new address from pool. {}", iae.getMessage());
						dev.getClient().newLease(dev, pool);
					}
				} else {
					lease = dev.getClient().newLease(dev, pool);
					LOG.info("  New lease for {} [{}]", dev.getUuid(), dev.publicKey);
				}
			}

			// Every device is saved, including de-authorized ones, so their leased address is kept
			// even though they are not peered.
			deviceDatabase.saveOrUpdate(dev);

			// De-authorized devices keep their lease but are left out of the adapter's peers.
			if(!dev.isAuthorized()) {
				LOG.info("  {} [{}] is de-authorized, not adding to current peers", dev.getUuid(), dev.publicKey);
			}
			else {
				/* Finally add the peer and allocated address */
				var peer = driver.deviceToLocalPeer(dev);
				LOG.info("  Adding peer ...");
				LOG.info("       {} for addresses {}", peer.publicKey() ,String.join(", ", peer.allowedIps()));
				bldr.addPeers(peer);
			}
		}
		

		var adapter = bldr.build();
		
		adapter.peers().forEach(peer -> LOG.info("Peer {} is in adapter configurration.", peer.publicKey() ));

		/* Build the VPN for this network from the adapter configuration */

		var vpn = driver.networkToVpn(network, adapter);

		vpn.configuration().peers().forEach(peer -> LOG.info("Peer {} is in VPN.", peer.publicKey() ));


		/* Start the VPN on the platform queue, waiting up to a minute for it to complete */

		Tenant tenant = getCurrentTenant();
		// A missing platform queue throws here, before the try, so no failure NetworkStartedEvent
		// is published for this case.
		var supplemental = nodeAgentService.supplementalFor(network).orElseThrow(() -> new IllegalStateException("Cannot find platform service for this network, is the node down?"));
		try {
			// The call blocks on the queued task for up to one minute; a timeout surfaces as
			// TimeoutException in the generic catch below, and the queued task is not cancelled by
			// it.
			supplemental.getQueue().submit(() -> {
				try (var tenantCtx = tenantService.tenant(tenant)) {
					try {
						vpn.open();
					} catch (IOException ioe) {
						throw new UncheckedIOException(ioe);
					}
		
					var vpnAdapter = vpn.adapter();
					try {
						// MASQUERADE and SNAT apply NAT over the names of the platform's enabled
						// interfaces, and ROUTED clears NAT. An unknown type throws
						// UnsupportedOperationException, which the catch below turns into a
						// warning just like an unsupported platform, so the start continues
						// without NAT.
						switch (network.getNatType()) {
						case MASQUERADE:
							vpnAdapter.nat(Optional.of(NATMode.MASQUERADE.forNames(networkInterfaceService.enabledNetworkInterfaces(platformService)
									.stream().map(NetworkInterfaceInfo::getName).collect(Collectors.toSet()))));
							break;
						case SNAT:
							vpnAdapter.nat(Optional.of(NATMode.SNAT.forNames(networkInterfaceService.enabledNetworkInterfaces(platformService)
									.stream().map(NetworkInterfaceInfo::getName).collect(Collectors.toSet()))));
							break;
						case ROUTED:
							vpnAdapter.nat(Optional.empty());
							break;
						default:
							throw new UnsupportedOperationException();
						}
						vpnAdapter.nat().ifPresentOrElse(n -> LOG.info("NAT set to: {}", n),
								() -> LOG.info("Using fully routed mode"));
					} catch (UnsupportedOperationException uoe) {
						LOG.warn("NAT was requested on {} but this platform does not support it.", network.getName());
					} catch (IOException ioe) {
						throw new UncheckedIOException(ioe);
					}
					
					/* Start the inactive peers check task */
					monitorTask(network, tenant);
					
					// Recording state last means isActive only becomes true once the VPN is open
					// and NAT has been handled.
					networkStateService.newState(tenant, network, vpn, pool);

					eventService.publishEvent(new NetworkStartedEvent(network));
				}
			}).get(1, TimeUnit.MINUTES);
		}
		catch(ExecutionException ee) {
			eventService.publishEvent(new NetworkStartedEvent(network, ee.getCause()));
			if(ee.getCause() instanceof IOException)
				throw (IOException)ee.getCause();
			throw new IllegalStateException("Failed to start network.", ee);
		}
		catch(Exception ee) {
			eventService.publishEvent(new NetworkStartedEvent(network, ee));
			throw new IllegalStateException("Failed to start network.", ee);
		}
	}

	/**
	 * Stops a running network and throws IllegalStateException when it has no recorded state.
	 * State is removed before closing, so later isActive calls see it as stopped even if closing
	 * fails. On a platform queue the close runs asynchronously through execute, so the call may
	 * return before NetworkStoppedEvent is published.
	 */
	@Override
	public void stopNetwork(Network network) throws IOException {

		if (LOG.isInfoEnabled())
			LOG.info("Stopping network {}", network.getName());

		var state = networkStateService.get(network);
		Tenant tenant = getCurrentTenant();

		if (Objects.nonNull(state)) {
			try {
				/* Remove the network now, so anything further doesn't think it is still running.
				 */
				networkStateService.remove(network);

				// A VPN that is not started is only dropped from state; no close runs and no
				// stopped event is published.
				if (state.vpn().started()) {
					/* Stop on the platform queue if there is one, otherwise directly */
					var ps = nodeAgentService.supplementalFor(network);
					if(ps.isPresent()) {
						ps.get().getQueue().execute(() -> doStop(network, state, tenant));
					}
					else
						doStop(network, state, tenant);
				}

			} catch (Exception ee) {
				eventService.publishEvent(new NetworkStoppedEvent(network, ee));
				throw new IllegalStateException("Failed to stop network.", ee);
			}
		} else {
			throw new IllegalStateException(MessageFormat.format("{0} is not active.", network.getName()));
		}
	}

	/**
	 * Clears NAT and closes the VPN inside the tenant. NotConnected from the D-Bus library is
	 * ignored silently and other exceptions are only logged, so NetworkStoppedEvent is published
	 * whether or not either step succeeded.
	 */
	private void doStop(Network network, NetworkStateService.InterfaceState state, Tenant tenant) {
		try (var tenantCtx = tenantService.tenant(tenant)) {
			try {
				state.vpn().adapter().nat(Optional.empty());
			} catch (NotConnected nc) {

			}
			catch(Exception uoe) {
				LOG.warn("Failed to turn off NAT.", uoe);
			}

			try {
				state.vpn().close();
			} catch (NotConnected nc) {

			}
			catch(Exception uoe) {
				LOG.warn("Failed to turn close VPN.", uoe);
			}

			eventService.publishEvent(new NetworkStoppedEvent(network));
		}

	}

	/**
	 * Reconciles every adapter already present on the network's platform with stored networks,
	 * matching by interface name first and public key second; each match goes through
	 * existingInterface. This touches every matching network on that platform, not just net, and a
	 * failure on one adapter is logged without stopping the others.
	 */
	@Override
	public void initNetwork(Network net) {
	
		var platformService = nodeAgentService.forNetwork(net);
		var adapters = platformService.adapters();
		Tenant tenant = getCurrentTenant();
		
		for(var adapter : adapters) {
			try {

				/*
				 * Try find our network configuration by interface name first, and public key
				 * if that fails
				 */
				String ifaceName = adapter.information().interfaceName();
				networkDatabase.getOr(Network.class, SearchField.eq("iface", ifaceName)).ifPresentOrElse((n) -> {
					LOG.info("Interface with name '{}' already active.",
							adapter.information().interfaceName());
					existingInterface(tenant, n, adapter);
				}, () -> {
					String pubkey = adapter.configuration().publicKey();
					networkDatabase.getOr(Network.class, SearchField.eq("publicKey", pubkey)).ifPresentOrElse((nw) -> {
					LOG.info("Interface with name '{}' and public key '{}' already active.",
							ifaceName, pubkey);
						existingInterface(tenant, nw, adapter);
					}, () -> {
					LOG.info("No known interface with name '{}' or public key '{}', likely externally configured wireguard interface.",
							ifaceName, pubkey);
					});
				});
			} catch (Exception e) {
				LOG.error("Failed to synchronize wireguard state with internal state.", e);
			}
		}

		// existingInterface may already have made net active; otherwise an enabled network is
		// started here, and a start failure is logged rather than thrown.
		if (net.isEnabled() && !networkStateService.isActive(net)) {
			try {
				startNetwork(net);
			} catch (Exception e) {
				LOG.error("Failed to start network.", e);
			}
		}

	}
	
	@Override
	public boolean validateRange(Optional<VPNNodeAgent> nodeAgent, String rangeSpec, Network... exclude) {
		var excludeList = Arrays.asList(exclude);
		var range = IpUtil.rangeFrom(rangeSpec);
		if(nodeAgent.isPresent()) {
			for(var network: allObjects()) {
				// Exclusion uses List.contains and so equals, which lets an update skip its own
				// stored copy.
				if(!excludeList.contains(network)) {
					var otherRange = IpUtil.rangeFrom(network.getPoolRange());
					if (range.getClass().equals(otherRange.getClass()) && otherRange.overlaps(range)) {
						return false;
					}
				}
			}
		}
		else {
			for(var tenant : tenantService.allObjects()) {
				/* No node, so check the networks of every tenant */
				var was = tenantService.getCurrentTenant();
				tenantService.setCurrentTenant(tenant);
				try {
					for(var network: allObjects()) {
						if(!excludeList.contains(network)) {
							var otherRange = IpUtil.rangeFrom(network.getPoolRange());
							if (range.getClass().equals(otherRange.getClass()) && otherRange.overlaps(range)) {
								return false;
							}
						}
					}
				}
				finally {
					tenantService.setCurrentTenant(was);
				}
			}
		}
		return true;
	}

	/**
	 * Compares the interface name derived from the name rather than the raw name, so two distinct
	 * names that map to the same interface clash. Scoping by tenant works as in validateRange.
	 */
	@Override
	public boolean validateNetworkName(Optional<VPNNodeAgent> nodeAgent, String name, Network... exclude) {
		var ifaceName = Driver.networkNameToIface(name);
		var excludeList = Arrays.asList(exclude);
		if(nodeAgent.isPresent()) {
			for(var network: allObjects()) {
				if(!excludeList.contains(network) && ifaceName.equals(network.getIface()))
					return false;
			}
		}
		else {
			for(var tenant : tenantService.allObjects()) {
				/* No node, so check the networks of every tenant */
				var was = tenantService.getCurrentTenant();
				tenantService.setCurrentTenant(tenant);
				try {
					for(var network: allObjects()) {
						if(!excludeList.contains(network) && ifaceName.equals(network.getIface()))
							return false;
					}
				}
				finally {
					tenantService.setCurrentTenant(was);
				}
			}
		}
		return true;
	}

	/**
	 * Port bookkeeping lives in the supplemental service chosen by nodeAgent; the three port
	 * methods only delegate to it.
	 */
	@Override
	public int reservePort(Optional<VPNNodeAgent> nodeAgent) {
		return nodeAgentService.supplementalFor(nodeAgent).reservePort();
	}

	@Override
	public void releasePort(Optional<VPNNodeAgent> nodeAgent, int port) {
		nodeAgentService.supplementalFor(nodeAgent).releasePort(port);
	}

	@Override
	public int nextFreePort(Optional<VPNNodeAgent> nodeAgent) {
		return nodeAgentService.supplementalFor(nodeAgent).nextFreePort();
	}

	/**
	 * Runs before every save to validate and fill in a network; any failed check throws
	 * IllegalStateException with a localised message, and the save does not go ahead.
	 */
	@Override
	protected void beforeSave(Network network) {
		
		/* The thing we are updating */
		var existing  = StringUtils.isBlank(network.getUuid()) ? null : getObjectByUUID(network.getUuid());
		// A new network excludes nothing; an update excludes its stored copy so it does not clash
		// with its own name or range.
		var exclude = 
			existing == null ? 
				new Network[0] : 
				Arrays.asList(existing).toArray(new Network[0]);

		var nag = Optional.ofNullable(network.getNodeAgent());
		
		/* 
		 * Check interface names. Can't have duplicates anywhere, even in offline nodes.
		 */
		if(!validateNetworkName(nag, network.getName(), exclude)) {
			throw new IllegalStateException(
					i18nService.format("networkMain", Locale.getDefault(), "validation.networkNameInUse", network.getName()));
		}
		
		/* Can't have a null node agent in cloud mode, must have one */
		var mode = nodeAgentService.resolveMode();
		// CLOUD mode requires a node agent and ON_PREM forbids one; every other mode accepts
		// either.
		switch(mode) {
		case CLOUD:
			if(network.getNodeAgent() == null)
				throw new IllegalStateException(
						i18nService.format("networkMain", Locale.getDefault(), "validation.cloudNodeAgentRequired", network.getName()));
			break;
		case ON_PREM:
			if(network.getNodeAgent() != null) 
				throw new IllegalStateException("No node agent is allowed in on-prem mode.");
			break;
		default:
			break;	
		}

		/* Check ports */
		if(network.getBindPort() == 0)
			network.setBindPort(nextFreePort(nag));
		
		if(network.getExternalPort() == 0)
			network.setExternalPort(network.getBindPort());
		
		/* 
		 * Check ranges are not already in use.
		 */
		if(PoolType.RANGE.equals(network.getPoolType())) {
			/* Check, and throw on invalid if necessary */
			if(!validateRange(nag,
					network.getRangeStart() + "-" + network.getRangeEnd(), exclude))
				throw new IllegalStateException(
						i18nService.format("networkMain", Locale.getDefault(), "validation.networkRangeInUse", 
								network.getName(), network.getRangeStart(), network.getRangeEnd()));
		}
		else if(PoolType.CIDR.equals(network.getPoolType())) {
			/* Check, and throw on invalid if necessary */
			if(!validateRange(nag,
					network.getCidr(), exclude))
				throw new IllegalStateException(
						i18nService.format("networkMain", Locale.getDefault(), "validation.networkCidrInUse",
								network.getName(), network.getCidr()));
		}
		
		// The interface name is always re-derived from the network name, so renaming a network
		// changes its interface.
		network.setIface(Driver.networkNameToIface(network.getName()));

		// Generate keys
		if (StringUtils.isBlank(network.getPrivateKey())) {
			var pair = Keys.genkey();
			network.setPrivateKey(pair.getBase64PrivateKey());
			network.setPublicKey(pair.getBase64PublicKey());
		}
	}

	@Override
	protected Class<Network> getResourceClass() {
		return Network.class;
	}

	/**
	 * Collects devices eagerly, one query per client, into a list that the callers iterate and may
	 * delete from.
	 */
	@Override
	public Iterable<NetworkDevice> allDevicesForNetwork(Network network) {
		var l = new ArrayList<NetworkDevice>();
		for (var clnt : getClientsForNetwork(network)) {
			for (var dev : devicesForClient(clnt)) {
				l.add(dev);
			}
		}
		return l;

	}

	/**
	 * Builds the lease pool for a network's range and fails with IllegalArgumentException if any
	 * other running network's pool of the same address family overlaps it. In ON_PREM mode running
	 * networks of all tenants are compared, otherwise only those of the current tenant.
	 * Site-to-site clients with a reserve address then have that address held in the pool under
	 * their UUID.
	 */
	@SuppressWarnings("unchecked")
	private  <R extends AbstractIpRange<?, R>> IpAddressPool<?, R> buildPool(Network network) {
		IpAddressPool<?, R> pool = buildDistributedPool(network.getPoolRange());

		var mode = nodeAgentService.resolveMode();

		// Check the range does not overlap with any other active network
		var tenant = getCurrentTenant();
		networkStateService.states().forEach(ns -> {
			if((mode == VPNConfiguration.VPNMode.ON_PREM || ns.tenant().equals(tenant)) && !ns.network().equals(network)) {
				// The cast below is made only after the range classes are found equal, so overlaps
				// compares ranges of the same type.
				if(ns.pool().getRange().getClass().equals(pool.getRange().getClass())) {
					var other = (IpAddressPool<?, R>)ns.pool();
					if(other.getRange().overlaps(pool.getRange())) {
						throw new IllegalArgumentException(MessageFormat.format("Network range {0} of {1}, conflicts with {2} of {3}", network.getName(), pool.getRange(), ns.vpn().adapter().address().name(), ns.pool().getRange()));
					}
				}
			}
		});
		
		// Reserve any IP address for any site-to-site targets
		networkClientService.listClientsForNetwork(network).forEach(nc -> {
			if(nc instanceof Site2SiteNetworkClient s2s && StringUtils.isNotBlank(s2s.getReserveAddress())) {
				LOG.info("Reserving site-to-site address {} for {} as {}", s2s.getReserveAddress(), s2s.getName(), s2s.getUuid());
				pool.reserveAddress(s2s.getReserveAddress(), nc.getUuid(), "site");
			}
		});

		return pool;
	}
	
	/**
	 * When the cluster is joined, the pool's five maps are clustered caches named after the range
	 * string, so members using the same range string share leases and reservations. The range is
	 * parsed as IPv4 first and as IPv6 when IPv4 parsing throws IllegalArgumentException. Outside
	 * a cluster the pool comes straight from IpUtils.from.
	 */
	@SuppressWarnings("unchecked")
	private <R extends AbstractIpRange<?, R>> IpAddressPool<?, R> buildDistributedPool(String poolRange) {
		if (clusterManager.isJoined())  {
			// Try IPv4 first, falling back to IPv6
			try {
				return new IpAddressPool<>(
					cacheService.clusteredCacheOrCreate(poolRange + " current leases", Ipv4.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " lease by identifier", String.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " permanent reservations", String.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " permanent reservations by ip", Ipv4.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " available ips", Ipv4.class, Boolean.class, Long.MAX_VALUE),
					(R) Ipv4Range.parse(poolRange)
				);
			}
			catch(IllegalArgumentException iae) {
				return new IpAddressPool<>(
					cacheService.clusteredCacheOrCreate(poolRange + " current leases", Ipv6.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " lease by identifier", String.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " permanent reservations", String.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " permanent reservations by ip", Ipv6.class, IpLease.class, Long.MAX_VALUE),
					cacheService.clusteredCacheOrCreate(poolRange + " available ips", Ipv6.class, Boolean.class, Long.MAX_VALUE),
					(R) Ipv6Range.parse(poolRange)
				);
			}
		}
		else
			return (IpAddressPool<?, R>)IpUtils.from(poolRange);
	}

	/**
	 * Acts only when the all-LAN-interfaces flag or the LAN interface list changes. Every network
	 * of the current tenant is then stopped if running, has all its devices deleted, and is
	 * restarted if enabled; failures are logged per network and the loop carries on.
	 */
	private void configurationChanged(ObjectUpdateEvent<VPNConfiguration> evt) {
		var cfg = evt.getObject();
		var was = evt.getPrevious();

		if (cfg.isAllServerLANInterfaces() != was.isAllServerLANInterfaces()
				|| !cfg.getServerLANInterfaces().equals(was.getServerLANInterfaces())) {
			/* Default bind interfaces changed, need to restart all networks */
			var errs = new ArrayList<Exception>();
			allObjects().forEach(network -> {
				if (networkStateService.isActive(network)) {
					try {
						stopNetwork(network);
					} catch (Exception e) {
						if (LOG.isDebugEnabled())
							LOG.warn("Failed to stop network interface " + network.getName(), e);
						else
							LOG.warn("Failed to stop network interface " + network.getName() + ". " + e.getMessage());
						errs.add(e);
					}
				}
				// Devices are deleted for every network, including disabled and inactive ones.
				allDevicesForNetwork(network).forEach(deviceDatabase::delete);
				if (network.isEnabled()) {
					try {
						startNetwork(network);
					} catch (Exception e) {
						if (LOG.isDebugEnabled())
							LOG.warn("Failed to start network interface " + network.getName(), e);
						else
							LOG.warn("Failed to start network interface " + network.getName() + ". " + e.getMessage());
						errs.add(e);
					}
				}
			});
		}
	}

	/**
	 * Lists the devices of a client by matching the client UUID.
	 */
	private Iterable<NetworkDevice> devicesForClient(NetworkClient clnt) {
		return deviceDatabase.list(NetworkDevice.class, SearchField.eq("client.uuid", clnt.getUuid()));
	}

	/**
	 * Brings a network whose adapter already exists at startup in line with the database. When
	 * enabled, missing permanent authorized devices are re-added as peers, missing non-permanent
	 * authorized ones are de-authorized, adapter peers matching no authorized device are removed,
	 * and the VPN is reopened if that changed anything. A disabled network only has its running
	 * VPN closed.
	 */
	private void existingInterface(Tenant tenant, Network net, VpnAdapter adapter) {
		if (!net.isEnabled()) {
			LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getIface());
		}

		/* Now have what the database thinks the interface configuration should look like */
		var pool = buildPool(net);

		/* Peers from the existing configuration */
		Map<String, VpnPeerInformation> peerMap = adapter.information().peers().stream().collect(Collectors.toMap(VpnPeerInformation::publicKey, v -> v));
		var knownPeers = new HashSet<String>();

		VpnAdapterConfiguration cfg = adapter.configuration();
		// Modify the adapters configuration to match our database configuration
		var changed = false;
		if (net.isEnabled()) {
			/* Check all devices that should be peered to this network exist on it */
			for (var dev : allDevicesForNetwork(net)) {
				/* Check are these peers known */
				var peer = peerMap.get(dev.getPublicKey());
				if (peer == null) {
					/* We don't know about this peer */
					if (dev.getClient().getLongevity().equals(Longevity.PERMANENT) && dev.isAuthorized()) {
						/* Its a permanent peer, so we should add it back as a peer */
						LOG.warn("Inactive device should be permanent, adding back to VPN configuration.");
						// Create lease for peer
						dev.getClient().addDeviceLease(dev, pool);
						cfg = new VpnConfiguration.Builder().fromConfiguration(cfg).addPeers(driver.deviceToLocalPeer(dev)).build();
						changed = true;
						knownPeers.add(dev.getPublicKey());
					} else {
						/* Its not a permanent peer, and no longer active, de-authorize it */
						if (dev.isAuthorized()) {
							LOG.info("Device with public key {} no longer active, deauthorizing.", dev.getPublicKey());
							// This branch only holds authorized devices of non-permanent clients,
							// so deauthorize deletes the device record.
							deauthorize(dev);
						} else {
							LOG.info("Device with {} not authorized, skipping.", dev.getUuid());
							dev.getClient().addDeviceLease(dev, pool);
						}
						
					}
				} else {
					/* We do know about this peer */
					dev.getClient().addDeviceLease(dev, pool);
					// De-authorized devices still found on the adapter are leased but not added to
					// knownPeers, so the loop below removes them from the adapter.
					if(dev.isAuthorized())
						knownPeers.add(dev.getPublicKey());

					if (peer.allowedIps().isEmpty()) {
						LOG.warn(
								"Device with public key {} still exists, but has no address we can confirm (not all"
										+ " platforms support this). We still assume it is the same address",
								dev.getPublicKey());
					} else {
						var addr = StringUtils.substringBefore(peer.allowedIps().get(0), "/");
						LOG.info("Device with public key {} still exists with address {}, restoring to pool.",
								dev.getPublicKey(), addr);
						if (!Objects.equals(addr, dev.getIpAddress())) {
							dev.setIpAddress(addr);
							deviceDatabase.saveOrUpdate(dev);
						}
					}
				}
			}

			for (var peer : peerMap.values()) {
				if(!knownPeers.contains(peer.publicKey())) {
					/* We don't know about this peer, remove it */
					LOG.warn("Device with public key {} is not known, removing now.", peer.publicKey());
					cfg = new VpnAdapterConfiguration.Builder().fromConfiguration(cfg).removePeers(peer.publicKey()).build();
					changed = true;
				}
			}

			var vpn = driver.networkToVpn(net, cfg);
			// A running VPN is restarted only if the configuration changed; it is closed and
			// rebuilt from the edited configuration before being opened.
			if(vpn.started() && changed) {
				LOG.info("Stopping VPN as configuration changed.");
				try {
					vpn.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				vpn = driver.networkToVpn(net, cfg);
			}
			if(!vpn.started()) {
				try {
					vpn.open();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			
			/* Need to watch for inactive clients */
			monitorTask(net, tenant);
			
			networkStateService.newState(tenant, net, vpn, pool);

			eventService.publishEvent(new NetworkStartedEvent(net));
		}
		else {
			LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getIface());
			var vpn = driver.networkToVpn(net, cfg);
			if(vpn.started()) {
				try {
					vpn.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	/**
	 * Collects the clients whose network UUID matches into a list.
	 */
	private List<NetworkClient> getClientsForNetwork(Network network) {
		return StreamSupport.stream(clientDatabase
				.list(NetworkClient.class, SearchField.eq("network.uuid", network.getUuid())).spliterator(), false)
				.toList();
	}

	/**
	 * Ignores updates with no configuration changes. Otherwise the client's previous network is
	 * stopped if running, and its current one too if the client moved; the client's devices are
	 * deleted, the current network is started if enabled, and a previous network that was running
	 * is restarted only after a move. Example: moving from running A to running B stops A and B,
	 * then starts B and A.
	 */
	private void networkClientUpdated(ObjectUpdateEvent<NetworkClient> evt) {
		var client = evt.getObject();
		var was = evt.getPrevious();
		try {

			ConfigurationChanges cs = new ConfigurationChanges();
			cs.configurationChanged(was, client);

			if (cs.changes().isEmpty()) {
				return;
			}

			for (var change : cs.changes()) {
				LOG.info("Change: " + change + " : " + change.target());
			}

			// The network from the previous client state is stopped, and the current client's
			// network is started. When the client moved, both networks are stopped and restarted.
			var moved = !Objects.equals(was.getNetwork(), client.getNetwork());
			var wasActive = networkStateService.isActive(was.getNetwork());
			if (wasActive) {
				stopNetwork(was.getNetwork());
			}
			if (moved && networkStateService.isActive(client.getNetwork())) {
				stopNetwork(client.getNetwork());
			}

			devicesForClient(client).forEach(deviceDatabase::delete);

			if (client.getNetwork().isEnabled()) {
				startNetwork(client.getNetwork());
			}
			if (moved && wasActive) {
				startNetwork(was.getNetwork());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	/**
	 * Every new network gets a default client named "default-" plus the network name, enabled and
	 * granted to the everyone role; the network is started afterwards only if enabled.
	 */
	private void networkCreated(ObjectEvent<Network> evt) {
		/* Add a default client */
		var lbc = new LogonBoxNetworkClient();
		lbc.setEnabled(true);
		lbc.setName("default-" + evt.getObject().getName());
		lbc.setNetwork(evt.getObject());
		lbc.setRoles(Set.of(roleService.getEveryoneRole()));
		clientDatabase.saveOrUpdate(lbc);
		
		if (evt.getObject().isEnabled()) {
			try {
				startNetwork(evt.getObject());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Stops a deleted network if it is running; clients and devices are not touched here.
	 */
	private void networkDeleted(ObjectEvent<Network> evt) {
		if (networkStateService.isActive(evt.getObject())) {
			try {
				stopNetwork(evt.getObject());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Compares the updated network with the copy held in its runtime state, passing null when it
	 * is not running. Any change stops a running network, deletes all its devices so they must
	 * reconnect, and restarts it if enabled.
	 */
	private void networkUpdated(ObjectUpdateEvent<Network> evt) {
		var network = evt.getObject();

		try {

			ConfigurationChanges cs = new ConfigurationChanges();
			var state = networkStateService.get(network);
			cs.interfaceChanged(state == null ? null : state.network(), network);

			if (cs.changes().isEmpty()) {
				return;
			}

			for (var change : cs.changes()) {
				LOG.info("Change: " + change + " : " + change.target());
			}

			if (networkStateService.isActive(network)) {
				stopNetwork(network);
			}

			/* Any change drops all devices of the network */
			allDevicesForNetwork(network).forEach(deviceDatabase::delete);

			if (network.isEnabled()) {
				startNetwork(network);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Runs initNetwork for every network of the current tenant assigned to the attached node
	 * agent; unlike startup, exceptions from it are not caught here.
	 */
	private void nodeAttached(VPNNodeAgentAttachedEvent evt) {
		/* A node has attached, start any networks associated with it */
		for(var nwk : allObjects()) {
			if(evt.getObject().equals(nwk.getNodeAgent())) {
				LOG.info("Initialising network {} attached to node agent {}", nwk.getName(), evt.getObject().getName());
				initNetwork(nwk);
			}
		}
	}
	
	/**
	 * Stops every network assigned to the detached node agent; a network that was not running
	 * makes stopNetwork throw IllegalStateException, which is logged like any other failure.
	 */
	private void nodeDetached(VPNNodeAgentDetachedEvent evt) {
		/* A node has stopped, stop any network interfaces associated with it */
		allObjects().forEach(nif -> {
			if(evt.getObject().equals(nif.getNodeAgent())) {
				try {
					stopNetwork(nif);
				}
				catch(Exception e) {
					if(LOG.isDebugEnabled()) {
						LOG.error("Failed to stop network interface attached to node agent. ", e);
					}
					else {
						LOG.error("Failed to stop network interface attached to node agent. {}", e.getMessage());							
					}
				}
			}
		});
	}
	
	/**
	 * Schedules the peer inactivity job with a fixed delay, first run after one second and then
	 * every EXPIRY_SWEEP_SECONDS, wrapped in a TenantJobRunner with the tenant's UUID as
	 * classifier. The task id comes from the network, so every start of that network schedules
	 * under the same id, with IGNORE as the conflict policy.
	 */
	private void monitorTask(Network network, Tenant tenant) {
		var task = new PeerInactivityJob(network);
		schedulerService.getExecutor().scheduleWithFixedDelay(new DistributedRunnable.Builder(
				PeerInactivityJob.uuidForNetwork(network), 
				new TenantJobRunner(tenant, task))
				.fromAnnotatedObject(task).
				withClassifiers(tenant.getUuid()).
				onConflict(ConflictResolution.IGNORE).
				build(), 1L, NetworkService.EXPIRY_SWEEP_SECONDS, TimeUnit.SECONDS);
	}
}
