/*
 * Adds a windows-connect entry to the cluster service set, using the bound port of the first
 * secure node SSH interface found. The incoming set is changed in place and also returned. If no
 * interface is of that type, it comes back unchanged.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.cluster.ClusterService;
import com.elvevik.api.cluster.ClusterServiceProvider;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import java.util.Set;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;

@Extension
public class SecureNodeClusterServiceProvider implements ClusterServiceProvider, ExtensionPoint {
	
	private static final String WINDOWS_CONNECT_SERVICE = "windows-connect";

	@AutowiredExtension
	private SSHInterfaceService sshInterfaceService;
	
	@Override
	public Set<ClusterService> transform(Set<ClusterService> service) {
		for(SSHInterface i : sshInterfaceService.allObjects()) {
			// Matches against the securenode server interface type imported above.
			if(i instanceof SecureNodeInterface) {
				SecureNodeInterface nodeInterface = (SecureNodeInterface) i;
				service.add(new ClusterService(WINDOWS_CONNECT_SERVICE, nodeInterface.getActualPortToBind(), ""));
				// Returns at the first match, so at most one windows-connect entry is added even
				// when several secure node interfaces exist.
				return service;
			}
		}
		
		return service;
	}

}
