/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): a source of shell commands.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;

import java.util.Set;

public interface CommandProvider {

	Set<String> getSupportedCommands();

	/**
	 * A new command of the name for the connection, or null where this provider has none.
	 */
	Command createCommand(String name, SshConnection con) throws PermissionDeniedException;
}
