package com.elvevik.plugins.proxy.setup;

import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.setup.CreateInterface;
import com.elvevik.plugins.sshd.setup.InterfaceSection;

/**
 * A setup step that makes the interface of a proxy edition on the address and port it asks for.
 */
public abstract class CreateInterfaceSection extends InterfaceSection {

	public CreateInterfaceSection(String resourceKey) {
		super(resourceKey);
	}

	/**
	 * The interface to make, with its name and settings; the step sets the address and port asked.
	 */
	protected abstract SSHInterface createNewInterface();

	@Override
	protected SSHInterface createInterface(CreateInterface iface) {
		var created = createNewInterface();
		created.setAddressToBind(iface.getAddressToBind());
		created.setPortToBind(iface.getPort());
		return created;
	}
}
