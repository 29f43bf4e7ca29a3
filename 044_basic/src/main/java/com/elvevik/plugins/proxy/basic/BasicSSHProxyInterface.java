package com.elvevik.plugins.proxy.basic;

import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.proxy.SSHProxyInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

/**
 * The proxy interface of the basic edition: program users sign in as user#tenant@device and are
 * relayed to the device or callback, or get the proxy's shell; agents call back on it too.
 */
@ObjectDefinition(resourceKey = BasicSSHProxyInterface.RESOURCE_KEY, bundle = "sshInterface", system = true)
public class BasicSSHProxyInterface extends SSHProxyInterface {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "proxyInterface";

	public BasicSSHProxyInterface() {
	}

	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		return BasicSSHProxyInterfaceFactory.class;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
