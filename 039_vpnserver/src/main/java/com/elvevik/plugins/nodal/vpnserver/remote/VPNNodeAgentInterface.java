package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

/**
 * The SSH interface node agents dial in on: they sign in with their registered key and hand over
 * their bus.
 */
@ObjectDefinition(resourceKey = VPNNodeAgentInterface.RESOURCE_KEY, bundle = "sshInterface", system = true)
public class VPNNodeAgentInterface extends SSHInterface {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "vpnNodeAgentInterface";

	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		return VPNNodeAgentInterfaceFactory.class;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
