/*
 * A stored collection type for support callback SSH interfaces. It ties the resource key to
 * SupportCallbackInterfaceFactory, which builds the servers.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.proxy.SSHProxyInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

@ObjectDefinition(resourceKey = SupportCallbackInterface.RESOURCE_KEY,
bundle = SupportCallbackInterface.RESOURCE_KEY, type = ObjectType.COLLECTION)
public class SupportCallbackInterface extends SSHProxyInterface {

	private static final long serialVersionUID = 109210565660840599L;

	/**
	 * Used as both the resource key and the bundle name in the ObjectDefinition.
	 */
	public static final String RESOURCE_KEY = "supportCallbackInterface";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		// Names the factory class that turns this interface into a running callback server.
		return SupportCallbackInterfaceFactory.class;
	}
	
}
