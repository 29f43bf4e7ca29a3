/*
 * Object service for SecureNodeClient records that also supplies dynamic column values, such as
 * connectionStatus, and the Connection of a connected node.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.sshtools.synergy.ssh.Connection;

public interface SecureNodeService
		extends UUIDObjectService<SecureNodeClient>, DynamicColumnService {

	Connection<?> getConnectedClient(SecureNodeClient secureNodeClient);

	SecureNodeStatus getConnectionStatus(SecureNodeClient object);

}
