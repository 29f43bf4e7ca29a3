/*
 * Supplies an SSH connection for a Windows user configuration and reports whether connected.
 */
package com.elvevik.plugins.windows.users;

import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;

public interface WindowsConnectionService {

	public SshConnection getConnection(WindowsUserConfiguration config) throws IOException;
	
	public boolean isConnected();

}
