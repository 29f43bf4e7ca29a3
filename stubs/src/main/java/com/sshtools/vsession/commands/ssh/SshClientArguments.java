/*
 * Stand-in for the maker's virtual shell commands (com.sshtools.vsession.commands.ssh): what the ssh
 * command was asked for: the destination, the command to run there, and the connection a resolver
 * found for it.
 */
package com.sshtools.vsession.commands.ssh;

import com.sshtools.common.ssh.SshConnection;

public class SshClientArguments {

	private String destination;
	private String command;
	private SshConnection connection;

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public SshConnection getConnection() {
		return connection;
	}

	public void setConnection(SshConnection connection) {
		this.connection = connection;
	}
}
