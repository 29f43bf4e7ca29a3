/*
 * Runs each shell or exec request on its own daemon thread. That thread opens the connection's
 * tenant and user context, builds a RootShell from the shared command factory, and wires a console
 * to the channel's streams. It always ends the channel with an exit status.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.app.App;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.SessionChannelNG;
import com.sshtools.server.vsession.RootShell;
import com.sshtools.server.vsession.ShellCommandFactory;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session of the program's shell: an interactive shell, or one command line given to exec, run
 * as the connection's user. The exit status is the command's.
 */
public class VirtualShell extends SessionChannelNG {

	static Logger log = LoggerFactory.getLogger(VirtualShell.class);

	private final ShellCommandFactory commandFactory;

	public VirtualShell(SshConnection con, ShellCommandFactory commandFactory) {
		super(con);
		this.commandFactory = commandFactory;
	}

	public RootShell createShell(SshConnection con) throws PermissionDeniedException, IOException {
		return new RootShell(commandFactory, con);
	}

	@Override
	protected boolean startShell() {
		// This returns at once and the shell runs on the thread started by run. The same holds for
		// executeCommand below.
		run(null);
		return true;
	}

	@Override
	protected boolean executeCommand(String cmd) {
		run(cmd);
		return true;
	}

	private void run(String line) {
		var thread = new Thread(() -> {
			// The status stays 1 when anything fails, such as an unknown user, the shell not being
			// created, or a command throwing.
			int status = 1;
			try (var ctx = App.bean(SSHDHelper.class).tryAs(con)) {
				var shell = createShell(con);
				// The last argument is true only when there is no command line, which marks an
				// interactive session.
				var console = new VirtualConsole(con, getEnvironment(), getInputStream(), getOutputStream(), line == null);
				if (line == null) {
					shell.run(console);
					// An interactive shell that returns normally exits with 0.
					status = 0;
				} else {
					status = shell.execute(line, console);
				}
			} catch (Exception e) {
				log.error("Shell of {} failed", con.getUsername(), e);
			} finally {
				// This runs in every case, so the client always receives an exit status and the
				// channel closes.
				exit(status);
			}
		}, "ssh-shell-" + con.getUsername());
		// As a daemon thread, a shell still running does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
	}
}
