/*
 * Supplies the setup step that creates the proxy interface, passing the proxyInterface key to
 * CreateInterfaceSection and overriding its hooks for the default port and the new interface
 * object.
 */
package com.elvevik.plugins.proxy.basic.setup;

import com.elvevik.plugins.proxy.basic.BasicSSHProxyInterface;
import com.elvevik.plugins.proxy.setup.CreateInterfaceSection;
import com.elvevik.plugins.sshd.SSHInterface;

import org.pf4j.Extension;

@Extension
public class CreateBasicInterfaceSection extends CreateInterfaceSection {

	public CreateBasicInterfaceSection() {
		super("proxyInterface");
	}

	@Override
	protected int getDefaultPort() {
		return 2222;
	}

	@Override
	protected SSHInterface createNewInterface() {
		// Only the name is set on the new interface before it is returned.
		BasicSSHProxyInterface iface = new BasicSSHProxyInterface(); 
		iface.setName("Default Proxy Interface");
		return iface;
	}

}
