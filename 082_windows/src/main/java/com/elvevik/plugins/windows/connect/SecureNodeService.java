/*
 * Node-record service that also reports each node's live SSH connection and status, and renders
 * extra table columns.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.sshtools.synergy.ssh.Connection;

public interface SecureNodeService extends UUIDObjectService<SecureNodeClient>, DynamicColumnService {

	Connection<?> getConnectedClient(SecureNodeClient client);

	SecureNodeStatus getConnectionStatus(SecureNodeClient client);

}
