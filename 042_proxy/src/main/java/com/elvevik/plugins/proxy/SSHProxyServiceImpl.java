/*
 * At startup, subscribes to SSHDevice deletions. It removes the deleted device from every proxy
 * interface that lists it and saves each changed interface.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHProxyServiceImpl extends AuthenticatedService implements 
		SSHProxyService,
		StartupAware {

	static Logger log = LoggerFactory.getLogger(SSHProxyServiceImpl.class);
	@Autowired
	private EventService eventService;
	
	@Autowired
	private SSHInterfaceService interfaceService;
	
	public SSHProxyServiceImpl() {}

	@Override
	public void onApplicationStartup() {

		eventService.deleting(SSHDevice.class, (evt) -> {
			/*
			 * If any proxy interfaces are referencing this device, remove it now
			 */
			for(SSHInterface iface : interfaceService.allObjects()) {
				// Interfaces of other types are left untouched.
				if(iface instanceof SSHProxyInterface) {
					
					SSHProxyInterface pface = (SSHProxyInterface) iface;
					// The contains check means only interfaces that listed the device are changed
					// and saved; matching uses the collection's equals-based lookup.
					if(pface.getDevices().contains(evt.getObject())) {
						pface.getDevices().remove(evt.getObject());
						if(log.isDebugEnabled()) {
							log.debug("Removing device {} from proxy interface {}", evt.getObject().getName(), pface.getName());
						}
						interfaceService.saveOrUpdate(pface);
					}
				}
			}
		});
		
	}
}
