/*
 * Checks SSH passwords against the program's users. Each check runs inside the user and tenant
 * context that SSHDHelper opens for the connection, and answers false instead of throwing when the
 * user is unknown.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.user.UserService;
import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.auth.PasswordChangeException;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Signs program users in with the password their user database holds.
 */
@Component("defaultPasswordAuthenticator")
public class DefaultPasswordAuthenticator extends PasswordAuthenticationProvider {

	@Autowired
	private SSHDHelper helper;

	@Autowired
	private UserService userService;

	@Override
	public boolean verifyPassword(SshConnection con, String username, String password)
			throws PasswordChangeException, IOException {
		// The user is looked up from the connection's user spec, not from the username parameter,
		// and the context restores the previous tenant when it closes.
		try (var ctx = helper.tryAs(con)) {
			var user = ctx.user().orElseThrow();
			// A disabled user is refused before the password is compared at all.
			return user.isEnabled() && userService.getDatabase(user).verifyPassword(user, password.toCharArray());
		} catch (ObjectNotFoundException e) {
			// Thrown by tryAs when no user has the connection's username.
			return false;
		}
	}

	@Override
	public boolean changePassword(SshConnection con, String username, String oldpassword, String newpassword)
			throws PasswordChangeException, IOException {
		// Password changes are never offered here.
		return false;
	}
}
