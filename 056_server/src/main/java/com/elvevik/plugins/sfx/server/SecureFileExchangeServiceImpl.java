/*
 * Spring service that, once the application starts, looks up the SSH server bean and sets its
 * software version comment to a fixed tag.
 */
package com.elvevik.plugins.sfx.server;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.plugins.sshd.SSHDService;

import org.springframework.stereotype.Service;

@Service
public class SecureFileExchangeServiceImpl implements SecureFileExchangeService, StartupAware {

	@Override
	public void onApplicationStartup() {
		ApplicationServiceImpl.getInstance().getBean(SSHDService.class).setSoftwareVersionComments("SFXCHANGE");

	}

}
