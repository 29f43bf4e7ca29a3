package com.elvevik.plugins.nodal.vpnserver;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

/**
 * Turns networks and devices into the VPN library's configurations: a network's interface (its
 * key and port), a device's peer (its key and leased address), and the VPN on the network's host.
 */
@Component
public class Driver {

	/** The longest interface name the operating system takes. */
	static final int MAX_IFACE = 15;

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	/**
	 * The interface name for a network name: lower case letters and digits only, at most 15.
	 */
	public static String networkNameToIface(String name) {
		var iface = StringUtils.defaultString(name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		return StringUtils.left(iface.isEmpty() ? "wg" : iface, MAX_IFACE);
	}

	public VpnAdapterConfiguration.Builder networkToVpnAdapterBuilder(Network network) {
		var bldr = new VpnConfiguration.Builder().withPrivateKey(network.getPrivateKey());
		if (network.getBindPort() > 0)
			bldr.withListenPort(network.getBindPort());
		return bldr;
	}

	public Vpn networkToVpn(Network network, VpnAdapterConfiguration cfg) {
		return new Vpn(nodeAgentService.forNetwork(network), network.getIface(),
				new VpnConfiguration.Builder().fromConfiguration(cfg).build());
	}

	public VpnPeer deviceToLocalPeer(NetworkDevice dev) {
		var ip = dev.getIpAddress();
		return new VpnPeer(dev.getPublicKey(), List.of(ip + (ip.contains(":") ? "/128" : "/32")));
	}

	/**
	 * Where clients reach the network: its external address (or the given default) and port.
	 */
	public String endpoint(Network network, String defaultAddress) {
		var addr = StringUtils.defaultIfBlank(network.getExternalAddress(), defaultAddress);
		if (StringUtils.contains(addr, ':') && !StringUtils.startsWith(addr, "["))
			addr = "[" + addr + "]";
		return addr + ":" + (network.getExternalPort() > 0 ? network.getExternalPort() : network.getBindPort());
	}
}
