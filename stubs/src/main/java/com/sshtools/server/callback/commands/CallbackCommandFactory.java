/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback.commands): the shell commands of
 * the agents that called back: "callbacks" lists them.
 */
package com.sshtools.server.callback.commands;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.callback.CallbackRegistrationService;
import com.sshtools.server.vsession.Command;
import com.sshtools.server.vsession.CommandFactory;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

public class CallbackCommandFactory extends CommandFactory<ShellCommand> {

	private final CallbackRegistrationService service;

	public CallbackCommandFactory(CallbackRegistrationService service) {
		this.service = service;
		installCommand("callbacks", Callbacks.class);
	}

	@Override
	public Command createCommand(String name, SshConnection con) {
		return "callbacks".equals(name) ? new Callbacks(service) : null;
	}

	public static class Callbacks extends ShellCommand {

		private final CallbackRegistrationService service;

		public Callbacks(CallbackRegistrationService service) {
			super("callbacks", SUBSYSTEM_SHELL, "callbacks", "List the agents that called back");
			this.service = service;
		}

		@Override
		public void run(String[] args, VirtualConsole console) throws IOException {
			for (var cb : service.getCallbacks()) {
				console.println(String.format("%-38s %-20s %-16s %s", cb.getUuid(), cb.getUsername(), cb.getRemoteAddress(), cb.getMemo()));
			}
		}
	}
}
