package com.elvevik.plugins.sshd.commands;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.CommandFactory;

/**
 * Shell commands whose instances get the program's beans. tryCommand installs a command only for a
 * user who holds its permission.
 */
public abstract class AbstractAutowiredCommandFactory extends CommandFactory<ShellCommand> {

	protected void tryCommand(String name, Class<? extends ShellCommand> command, String permission) {
		try {
			App.bean(PermissionService.class).assertPermission(permission);
			installCommand(name, command);
		} catch (AccessDeniedException e) {
			// the user may not run it
		}
	}

	@Override
	protected void configureCommand(ShellCommand command, SshConnection con) {
		App.wire(command);
	}
}
