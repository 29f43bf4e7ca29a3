/*
 * Stand-in for the maker's virtual shell commands (com.sshtools.vsession.commands.ssh): resolves a
 * destination of the ssh command to a connection.
 */
package com.sshtools.vsession.commands.ssh;

import com.sshtools.server.vsession.VirtualConsole;

import java.util.Collection;

public interface SshClientOptionResolver {

	/**
	 * True where the destination was resolved (the arguments then hold its connection).
	 */
	boolean resolveOptions(String destination, SshClientArguments arguments, VirtualConsole console);

	Collection<String> matchDestinations(String destination);
}
