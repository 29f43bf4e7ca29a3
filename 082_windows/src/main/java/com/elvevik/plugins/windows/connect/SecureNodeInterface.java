/*
 * An SSH interface type for secure nodes, stored as a collection object whose key also serves as
 * its bundle. It names SecureNodeInterfaceFactory as the factory the SSH layer should use to build
 * it.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

@ObjectDefinition(resourceKey = SecureNodeInterface.RESOURCE_KEY, bundle = SecureNodeInterface.RESOURCE_KEY, type=ObjectType.COLLECTION)
public class SecureNodeInterface extends SSHInterface {

	private static final long serialVersionUID = -3619102043951581300L;
	
	public static final String RESOURCE_KEY = "secureNodeInterface";

	@Override
	public Class<? extends SSHInterfaceFactory<?,? >> getInterfaceFactory() {
		return SecureNodeInterfaceFactory.class;
	}

	@Override
	public String getResourceKey() {
		// Returns the same constant the class annotation uses for both resource key and bundle.
		return RESOURCE_KEY;
	}

}
