/*
 * Adds a setup section that creates a support callback SSH interface under the
 * "supportCallbackInterface" key.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.plugins.proxy.setup.CreateInterfaceSection;
import com.elvevik.plugins.sshd.SSHInterface;
import com.sshtools.common.ssh.SecurityLevel;

import org.pf4j.Extension;

@Extension
public class CreateSupportCallbackInterfaceSection extends CreateInterfaceSection {


	public CreateSupportCallbackInterfaceSection() {
		super("supportCallbackInterface");
	}

	@Override
	protected int getDefaultPort() {
		// Keep this port equal to the one set in createNewInterface, or the two defaults will
		// differ.
		return 5443;
	}

	@Override
	protected SSHInterface createNewInterface() {
		SupportCallbackInterface iface = new SupportCallbackInterface();
		// Binds to every IPv4 address at the paranoid security level.
		iface.setAddressToBind("0.0.0.0");
		iface.setName("Support Callback Clients");
		iface.setPortToBind(5443);
		iface.setSecurityLevel(SecurityLevel.PARANOID);
		return iface;
	}
}
