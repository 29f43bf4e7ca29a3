/*
 * A scheduled task that carries only a network's UUID and a peer's public key as plain strings.
 * When it runs, it looks the network up again and de-authorises the device holding that key, if
 * that device is still authorised. It then drops the key from the running adapter's peers. Neither
 * tenants nor administrators can run it on demand.
 */
package com.elvevik.plugins.nodal.vpnserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;

/**
 * De-authorises the device of an idle peer and takes the peer off the network's adapter.
 */
@TaskConfig(affinity = Affinity.ANY, bundle = "networks", key = "deauthorizePeerJob")
@TenantTaskConfig(allowTenantRunNow = false, allowRunNow = false)
public class DeauthorizePeerJob implements TenantTask {

	static Logger LOG = LoggerFactory.getLogger(DeauthorizePeerJob.class);

	private static final long serialVersionUID = -1513018787302614433L;

	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private NetworkStateService networkStateService;

	private String network;
	private String publicKey;

	/**
	 * Leaves both fields null; execute needs them set, as the two-argument constructor does.
	 */
	public DeauthorizePeerJob() {
	}

	public DeauthorizePeerJob(Network network, String publicKey) {
		this.network = network.getUuid();
		this.publicKey = publicKey;
	}

	@Override
	public void execute() throws Exception {
		var net = networkService.getObjectByUUID(network);
		// A key held by no device is not an error: this step is skipped, but the peer is still
		// removed from the adapter below.
		deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", publicKey)).ifPresent(dev -> {
			if (dev.isAuthorized()) {
				LOG.info("Peer {} of {} is idle, de-authorizing.", publicKey, net.getName());
				networkService.deauthorize(dev);
			}
		});
		// A null state means no adapter is known for the network, so only the device change above
		// takes effect.
		var state = networkStateService.get(net);
		if (state != null) {
			var adapter = state.vpn().adapter();
			// Rebuilds the adapter's current configuration without this key and syncs it, so the
			// other peers are carried over from the current configuration.
			adapter.sync(new VpnAdapterConfiguration.Builder().fromConfiguration(adapter.configuration())
					.removePeers(publicKey).build());
		}
	}
}
