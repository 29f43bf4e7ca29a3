/*
 * Stored SSH interface type for Secure Node connections, kept as a collection object whose
 * resource key and bundle are the same constant. It names SecureNodeInterfaceFactory as both its
 * interface factory and its context factory, so one factory class fills both roles.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

@ObjectDefinition(
		resourceKey = SecureNodeInterface.RESOURCE_KEY,
		bundle = SecureNodeInterface.RESOURCE_KEY,
		type = ObjectType.COLLECTION
)
public class SecureNodeInterface extends SSHInterface {

	private static final long serialVersionUID = -3619102043951581300L;

	public static final String RESOURCE_KEY = "secureNodeInterface";
	
	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		return SecureNodeInterfaceFactory.class;
	}
	
	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getContextFactory() {
		return SecureNodeInterfaceFactory.class;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
