/*
 * Stand-in for the VPN library's host services: the VPN adapters on the host, its NICs, the
 * default gateway and IP forwarding.
 */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface PlatformService<ADDR extends VpnAddress> {

	record Gateway(String nativeIface, String address) {
	}

	List<VpnAdapter> adapters();

	/**
	 * @throws IllegalArgumentException where there is no such interface
	 */
	VpnAdapter adapter(String name);

	VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException;

	void stop(VpnAdapter adapter) throws IOException;

	List<ADDR> addresses();

	default boolean addressExists(String name) {
		return addresses().stream().anyMatch(a -> a.name().equals(name) || a.nativeName().equals(name));
	}

	Optional<Gateway> defaultGateway();

	void defaultGateway(Optional<Gateway> gateway);

	List<? extends NetworkInterfaceInfo<ADDR>> getBestLocalNics();

	default Optional<? extends NetworkInterfaceInfo<ADDR>> getBestLocalNic() {
		return getBestLocalNics().stream().findFirst();
	}

	boolean isIpForwardingEnabledOnSystem();

	void setIpForwardingEnabledOnSystem(boolean enabled);

	SystemContext context();
}
