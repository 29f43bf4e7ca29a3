/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): shell commands installed by
 * name, a new instance for each run.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CommandFactory<T extends Command> implements CommandProvider {

	protected final Map<String, Class<? extends T>> commands = new TreeMap<>();

	public void installCommand(String name, Class<? extends T> command) {
		commands.put(name, command);
	}

	@Override
	public Set<String> getSupportedCommands() {
		return commands.keySet();
	}

	@Override
	public Command createCommand(String name, SshConnection con) throws PermissionDeniedException {
		var type = commands.get(name);
		if (type == null) {
			return null;
		}
		try {
			var command = type.getDeclaredConstructor().newInstance();
			configureCommand(command, con);
			return command;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create command " + name, e);
		}
	}

	/**
	 * Called on each new command before it runs.
	 */
	protected void configureCommand(T command, SshConnection con) {
	}
}
