/*
 * Checks proxy logins by password. SSHProxyHelper resolves the supplied username to a user
 * context, and the default authenticator bean checks the password. On success the connection is
 * registered with CallbackService and renamed to the resolved destination username. Password
 * changes go straight through to the default authenticator.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.auth.PasswordChangeException;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProxyPasswordAuthenticator extends PasswordAuthenticationProvider {
	
	static Logger log = LoggerFactory.getLogger(ProxyPasswordAuthenticator.class);

	@Autowired
	private CallbackService callbackService; 

	@Autowired
	private SSHProxyHelper helper; 
	
	@Autowired
	@Qualifier("defaultPasswordAuthenticator")
	private PasswordAuthenticationProvider passwordAuthenticator;

	@Override
	public boolean verifyPassword(SshConnection con, String username, String password)
			throws PasswordChangeException, IOException {
		
		// If the username cannot be resolved, the ObjectNotFoundException is swallowed and the
		// method falls through to false. The try-with-resources closes the context in either case.
		try(SSHDHelper.UserSpecContext spec = helper.tryAs(con)) {
			if(passwordAuthenticator.verifyPassword(con, username, password)) {
				// This runs before the rename, so the service sees the connection under the
				// username as it was entered.
				callbackService.setupProxiedConnection(con);
				// Switch to destination username
				con.setUsername(spec.spec().username());
				return true;
			} 
		} catch(ObjectNotFoundException e) {
		}
		return false;
	}

	@Override
	public boolean changePassword(SshConnection con, String username, String oldpassword, String newpassword)
			throws PasswordChangeException, IOException {
		return passwordAuthenticator.changePassword(con, username, oldpassword, newpassword);
	}

}
