/*
 * Stand-in for the maker's virtual shell commands (com.sshtools.server.vsession.commands.sftp): the
 * shell's sftp command. The stand-in has no interactive SFTP client: it says so.
 */
package com.sshtools.server.vsession.commands.sftp;

import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

public class SftpClientCommand extends ShellCommand {

	public SftpClientCommand() {
		super("sftp", SUBSYSTEM_SHELL, "sftp destination", "Transfer files with a destination");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException {
		console.println("sftp: no interactive SFTP client in this shell; connect with an SFTP client to user@destination instead");
	}
}
