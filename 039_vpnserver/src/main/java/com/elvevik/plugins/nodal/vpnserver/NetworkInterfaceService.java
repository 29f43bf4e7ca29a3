package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAddress;

import java.util.List;
import java.util.stream.Stream;

/**
 * Decides which local LAN interfaces the VPN server uses, either all of them at once or a chosen
 * list of names.
 */
public interface NetworkInterfaceService {
	
	/**
	 * The shown implementation returns null when the platform reports no best NIC.
	 */
	public NetworkInterfaceInfo<?> getBestLocalNic(PlatformService<?> platformService);
	public List<String> getBestLocalAddresses(PlatformService<?> platformService);

	/**
	 * Returns whether the given LAN interface is allocated to the server or not. 
	 * 
	 * @param platformService platform service
	 * @param name interface name
	 * @return is server interface
	 */
	public boolean isServerLANInterface(PlatformService<?> platformService, String name);

	/**
	 * Set's whether the interface is allocated to the server or not. 
	 * 
	 * @param platformService
	 * @param name
	 * @param selected
	 */
	public void setServerLANInterface(PlatformService<?> platformService, String name, boolean selected);
	
	/**
	 * Get a list of all "LAN" interfaces.
	 * @param platformService platform service
	 * @return all lan interface addresses
	 */
	public Stream<? extends VpnAddress> allLANInterfaceAddresses(PlatformService<?> platformService);

	/**
	 * Returns the network interfaces that are enabled.
	 * 
	 * @param <INFO> info generic
	 * @param platformService platform service
	 * @return network interfaces
	 */
	public <INFO extends NetworkInterfaceInfo<?>> List<INFO> enabledNetworkInterfaces(PlatformService<?> platformService);
}
