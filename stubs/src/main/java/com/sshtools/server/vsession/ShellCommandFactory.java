/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): the commands of one shell,
 * from its providers in turn.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ShellCommandFactory extends CommandFactory<ShellCommand> {

	private final List<CommandProvider> providers;

	public ShellCommandFactory(CommandProvider... providers) {
		this.providers = List.of(providers);
	}

	@Override
	public Set<String> getSupportedCommands() {
		var names = new TreeSet<>(super.getSupportedCommands());
		providers.forEach(p -> names.addAll(p.getSupportedCommands()));
		return names;
	}

	@Override
	public Command createCommand(String name, SshConnection con) throws PermissionDeniedException {
		for (var provider : providers) {
			var command = provider.createCommand(name, con);
			if (command != null) {
				return command;
			}
		}
		return super.createCommand(name, con);
	}
}
