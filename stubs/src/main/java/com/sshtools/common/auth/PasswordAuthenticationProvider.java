/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): signs users in by password.
 */
package com.sshtools.common.auth;

import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;

public abstract class PasswordAuthenticationProvider implements Authenticator {

	public abstract boolean verifyPassword(SshConnection con, String username, String password)
			throws PasswordChangeException, IOException;

	public abstract boolean changePassword(SshConnection con, String username, String oldpassword, String newpassword)
			throws PasswordChangeException, IOException;
}
