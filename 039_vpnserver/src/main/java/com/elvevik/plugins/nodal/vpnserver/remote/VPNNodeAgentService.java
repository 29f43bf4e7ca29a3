/*
 * Defines how VPN node agents are registered and updated, how the live connection attached to an
 * agent is tracked, and which platform service serves a network, a network device, the local host
 * or the current context. The authentication provider relies on resolveMode to block SSH in
 * ON_PREM mode and on getAttachedNodeAgent to find a stale connection.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface VPNNodeAgentService extends DynamicColumnService {

	public static final String VPN_NODE_AGENTS = "VPNNodeAgents";
	
	VPNNodeAgent updateNode(User user, String name, String hostname, String fingerprint);
	
	/**
	 * Unlike updateNode, this also takes a bootstrap expiry value with the node's details.
	 */
	VPNNodeAgent registerNode(User user, String name, String hostname, String fingerprint,
			long bootstrapExpires);
	
	SshKeyPair serverKey();
	
	/**
	 * These lookups return an Optional, so callers must handle absence, as the authentication
	 * provider does with ifPresent.
	 */
	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent na);
	
	/**
	 * Paired with detachFromNodeAgent, which takes the agent rather than the attached wrapper.
	 */
	void attachToNodeAgent(AttachedVPNNodeAgent na);
	
	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice networkDevice);
	
	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network);
	
	void detachFromNodeAgent(VPNNodeAgent na);
	
	/**
	 * Unlike supplementalFor, forDevice and forNetwork return a value directly, not an Optional.
	 */
	PlatformService<?> forDevice(NetworkDevice networkDevice);

	Optional<PlatformServiceSupplemental> supplementalFor(Network n);

	Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice nd);
	
	PlatformService<?> forNetwork(Network network);
	
	Optional<PlatformService<?>> localPlatformService();
	
	PlatformServiceSupplemental localPlatformServiceSupplemental(); 
	
	Optional<PlatformService<?>> currentPlatformService();
	
	/**
	 * Takes an Optional agent and always yields a supplemental, whether or not the agent is
	 * present.
	 */
	PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent);
	
	Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental();
	
	Stream<PlatformService<?>> allPlatformServices();
	
	void rename(VPNNodeAgent agent, String name);

	VPNConfiguration.VPNMode resolveMode();

	boolean isSystemTenantVPNAllowed();

	Set<VPNConfiguration.VPNMode> vpnModes();
}
