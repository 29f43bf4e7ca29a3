/*
 * Setup extension, registered via pf4j's Extension annotation, that offers a
 * "vpnNodeAgentInterface" section and creates an SSH interface for node agents bound on all IPv4
 * addresses.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.proxy.setup.CreateInterfaceSection;
import com.elvevik.plugins.sshd.SSHInterface;
import com.sshtools.common.ssh.SecurityLevel;

import org.pf4j.Extension;

@Extension
public class CreateVPNNodeInterfaceSection extends CreateInterfaceSection {

	public CreateVPNNodeInterfaceSection() {
		super("vpnNodeAgentInterface");
	}

	protected int getDefaultPort() {
		return 5022;
	}

	protected SSHInterface createNewInterface() {
		VPNNodeAgentInterface iface = new VPNNodeAgentInterface();
		iface.setAddressToBind("0.0.0.0");
		iface.setName("VPN Node Agents");
		// Same value as getDefaultPort; change both together.
		iface.setPortToBind(5022);
		iface.setSecurityLevel(SecurityLevel.PARANOID);
		return iface;
	}
}
