/*
 * A PF4J setup-wizard extension for the "secureNodes" interface section. It builds a
 * SecureNodeInterface named "Default Secure Node Interface" from the bind address and port chosen
 * in the wizard.
 */
package com.elvevik.plugins.securenode.server.wizard;

import com.elvevik.plugins.securenode.server.SecureNodeInterface;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.setup.CreateInterface;
import com.elvevik.plugins.sshd.setup.InterfaceSection;

import org.pf4j.Extension;

@Extension
public class CreateInterfaceSection extends InterfaceSection {

	public CreateInterfaceSection() {
		super("secureNodes");
	}

	@Override
	protected SSHInterface createInterface(CreateInterface iface) {
		var obj = new SecureNodeInterface();
		obj.setAddressToBind(iface.getAddressToBind());
		obj.setPortToBind(iface.getPort());
		obj.setName("Default Secure Node Interface");
		return obj;
	}

	@Override
	protected int getDefaultPort() {
		// Offered as the wizard's default port for this section.
		return 2222;
	}
	
	@Override
	protected boolean isHiddenIfPortIsFree() {
		return true;
	}

}
