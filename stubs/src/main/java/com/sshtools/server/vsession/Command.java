/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): a command of the virtual
 * shell.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;

public interface Command {

	String getName();

	String getDescription();

	String getUsage();

	/**
	 * @param args the command's name, then its arguments
	 */
	void run(String[] args, VirtualConsole console) throws IOException, PermissionDeniedException, UsageException;
}
