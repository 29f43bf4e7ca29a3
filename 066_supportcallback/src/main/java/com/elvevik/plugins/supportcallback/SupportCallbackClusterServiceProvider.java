/*
 * Publishes the callback SSH endpoint to the cluster. It adds one entry with the port of the first
 * support callback interface and the formatted public host key.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.cluster.ClusterService;
import com.elvevik.api.cluster.ClusterServiceProvider;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SupportCallbackClusterServiceProvider implements ClusterServiceProvider, ExtensionPoint {
		
	/**
	 * A label passed with the public key when it is formatted for publication.
	 */
	public static final String SUPPORT_CALLBACK_SERVER_KEY = "Support Callback Server Key";
	
	private static final String SUPPORT_CALLBACK_SSHD_SERVICE = "callback-sshd";
	
	@AutowiredExtension
	private SSHInterfaceService sshInterfaceService;
	
	@Autowired
	private SupportCallbackInterfaceFactory supportCallbackInterfaceFactory;
	
	@Override
	public Set<ClusterService> transform(Set<ClusterService> service) {
		
		// The key stays null until the factory's startup hook has loaded it, and no entry is added
		// while it is null.
		var srvkey = supportCallbackInterfaceFactory.serverKey();
		
		for(SSHInterface anInterface : sshInterfaceService.allObjects()) {
			if(anInterface instanceof SupportCallbackInterface supportInterface 
					&& srvkey != null) {
				try {
					// The set passed in is changed in place and then returned.
					service.add(new ClusterService(SUPPORT_CALLBACK_SSHD_SERVICE, 
							supportInterface.getActualPortToBind(), 
							SshKeyUtils.getFormattedKey(srvkey.getPublicKey(), SUPPORT_CALLBACK_SERVER_KEY))
					);
					// Stops after the first match, so at most one entry is added even when several
					// support callback interfaces exist.
					break;
				}
				catch(IOException ioe) {
					// A key formatting failure is rethrown unchecked because transform cannot
					// declare IOException.
					throw new UncheckedIOException(ioe);
				}
				
			}
		}
		
		return service;
	}
}
