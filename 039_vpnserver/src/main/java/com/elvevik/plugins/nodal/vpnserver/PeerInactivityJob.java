package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.SchedulerTask;
import com.elvevik.api.scheduler.TenantJobRunner;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.DistributedRunnable;
import com.sshtools.gardensched.TaskConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One sweep per network, run on any node. Neither users nor tenants can trigger it by hand; it
 * only runs when scheduled.
 */
@TaskConfig(affinity = Affinity.ANY, bundle = "networks", key = "peerInactivityJob")
@TenantTaskConfig(allowTenantRunNow = false, allowRunNow = false)
public class PeerInactivityJob  extends AbstractPeerInactivityJob implements TenantTask, ScheduledTask {

	static Logger LOG = LoggerFactory.getLogger(PeerInactivityJob.class);

	private static final long serialVersionUID = 3135132696431863571L;

	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;
	
	@Autowired
	private NetworkStateService networkStateService;
	
	@Autowired
	private NetworkService networkService;

	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Autowired
	private SchedulerService schedulerService;
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private Driver driver;

	/**
	 * Holds only the network UUID, not the Network object. The network is looked up again on each
	 * run.
	 */
	private String network;
	
	public PeerInactivityJob() {
	}
	
	public PeerInactivityJob(Network network) {
		this.network = network.getUuid();
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	@Override
	public void execute() throws Exception {
		
		/* First, work out what peers have expired, either by lease or longevity.
		 * 
		 * We work out the expiry for the lease by looking at the peer's
		 * real last handshake time, and the devices lease time. 
		 * 
		 * If a native peer has no device in the database, the adapter
		 * configuration is rebuilt without it.
		 */
		
		var network = networkService.getObjectByUUID(this.network);
		var nstate = networkStateService.get(network);
		// Without state there is no adapter to read peers from, so the whole sweep fails rather
		// than skipping.
		if(nstate == null) {
			throw new IllegalStateException("No state for network " + network.getName());
		}
		var adapter = nstate.vpn().adapter();
		var tenant = tenantService.getCurrentTenant();
		
		LOG.info("Running peer inactivity sweep for network {} on tenant {} ({}).", network.getName(), tenant.getName(), tenant.getUuid());
		
		/* Rather than a scheduled job for every peer, just run in foreground inside a
		 * queue. This means there is a job for the network, then we simply schedule
		 * peer runnables that are run immediately if a peer is expired.
		 */
		nodeAgentService.supplementalFor(network).orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?")).getQueue().submit(() -> {
			// Runs on the node's queue. The trailing get() makes execute() wait for the whole
			// sweep and rethrows any failure, wrapped in an ExecutionException.
			for(var peerInfo : adapter.information().peers()) {
				var pubkey = peerInfo.publicKey();
				deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", pubkey)).ifPresentOrElse(dev -> {

					/* Persistent peers do not get an expiry task, and we must do nothing */
					if(dev.getClient().getLongevity().equals(Longevity.PERMANENT)) {
						// Permanent devices never get a deauthorize task, so none is created or
						// cancelled for them.
						return;
					}
					
					/* Work out when this peer 'really' last connected, taking into account peer's that
					 * have migrated to other working servers, and the real expiry time */
					var lastHandshake = calcRealLastHandshake(peerInfo, dev);
					
					/* Task UUID derived from the pubkey */
					String uuidForPubkey;
					try {
						// A name-based UUID, so the same public key always gives the same task id.
						// Every run and node finds the one existing task for the peer instead of
						// adding another.
						uuidForPubkey = UUID.nameUUIDFromBytes(pubkey.getBytes("UTF-8")).toString();
					} catch (UnsupportedEncodingException e) {
						throw new UncheckedIOException(e);
					}
					SchedulerTask inactivity;
					try {
						inactivity = schedulerService.getObjectByUUID(uuidForPubkey);
					} catch (ObjectNotFoundException onfe) {
						inactivity = null;
					}
					var expireOn = dev.getClient().getExpiryTime(dev, lastHandshake);
					
					if(inactivity != null) {
						// The stored expiry is epoch millis as text. If the newly computed expiry
						// differs, for example because a later handshake moved it, the old task is
						// cancelled and replaced.
						if(!inactivity.getAttributesAsMap().get("expireOn").equals(String.valueOf(expireOn.toEpochMilli()))) {
							/* Will be between setting it and it happening, but thats ok as last handshake
							 * should have changed too */
							schedulerService.cancelTask(uuidForPubkey, false);
							inactivity = null;
						}
					}
					
					if(inactivity == null) {		
						// A past expiry gives a 1 ms delay, so the task runs at once. For example,
						// an expiry 5000 ms ago gives -5000, then 1.
						var expireIn = Math.max(1, expireOn.toEpochMilli() - System.currentTimeMillis());
						var task = new DeauthorizePeerJob(network, pubkey);
						
						schedulerService.getExecutor().schedule(new DistributedRunnable.Builder(uuidForPubkey, new TenantJobRunner(tenant, task))
								.fromAnnotatedObject(task)
								.withClassifiers(tenant.getUuid())
								.withAttributes(Map.of("expireOn", String.valueOf(expireOn.toEpochMilli())))
								.onConflict(ConflictResolution.IGNORE)
								.build(), expireIn, TimeUnit.MILLISECONDS);
					}
				}, () -> {
					LOG.warn("Found a native peer for {} that has no device recorded, removing.", pubkey);
					var state = networkStateService.get(network);
					if(state == null) {
						LOG.warn("No state for {}", pubkey); 
					} else {
						try {
							// Rebuilds the adapter config from authorized devices that hold a
							// lease. The unrecorded peer is never added, so syncing this config
							// drops it.
							var bldr = driver.networkToVpnAdapterBuilder(network);
							for(var dev : networkService.allDevicesForNetwork(network)) {
								if(!dev.isAuthorized()) {
									continue;
								}
								var l = dev.getClient().getLease(dev, state.pool());
								if(l.isPresent()) {
									bldr.addPeers(driver.deviceToLocalPeer(dev));
								} else {
									LOG.warn("No lease for {} when attempting to rebuild configuration.", dev.getPublicKey());
								}
							}
							state.vpn().adapter().sync(bldr.build());
						} catch (IOException ioe) {
							// Only logged; the loop goes on to the next peer.
							LOG.error("Failed to remove peer.", ioe);
						}
					}
				});
			}
		}).get();

	}
	
	/**
	 * Stable id for this network's sweep job. The class-name prefix keeps it apart from per-peer
	 * task ids, which hash the bare public key.
	 */
	public static  String uuidForNetwork(Network network) {
		try {
			return UUID.nameUUIDFromBytes(
			    ( PeerInactivityJob.class.getName() + ":" + network.getUuid()).getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
