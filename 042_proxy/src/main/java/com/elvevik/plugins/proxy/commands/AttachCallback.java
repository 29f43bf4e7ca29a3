/*
 * A shell command that attaches a session to a callback. It stores two values on the connection: a
 * client built over the connected callback's own SSH connection, under PROXIED_CLIENT_CONNECTION,
 * and the callback's UUID, under ATTACHED, which Who reads.
 */
package com.elvevik.plugins.proxy.commands;

import com.elvevik.plugins.proxy.ProxyChannelFactory;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.client.SshClient;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Attaches the shell's connection to a connected callback (by UUID, agent name or memo), so that
 * subsystems and forwarding go to it; "attach" alone detaches.
 */
public class AttachCallback extends ShellCommand {

	/**
	 * The connection property that holds the attached callback's UUID as a String.
	 */
	static final String ATTACHED = "attachedCallback";

	@Autowired
	private CallbackService callbackService;

	public AttachCallback() {
		super("attach", SUBSYSTEM_SHELL, "attach [callback]", "Attach the session to a callback");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, UsageException {
		var con = console.getConnection();
		// args[0] is the command name, so with no argument both properties are cleared and the
		// session is detached.
		if (args.length < 2) {
			con.setProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION, null);
			con.setProperty(ATTACHED, null);
			console.println("Detached");
			return;
		}
		var name = args[1];
		// Takes the first callback that matches by exact UUID, by memo ignoring case, by exact
		// username, or by a username that starts with the name and "@", so agent matches
		// agent@host.
		var callback = callbackService.getCallbacks().stream()
				.filter(c -> c.getUuid().equals(name) || name.equalsIgnoreCase(c.getMemo())
						|| c.getUsername().equals(name) || c.getUsername().startsWith(name + "@"))
				.findFirst().orElse(null);
		// With no match, any current attachment stays as it was.
		if (callback == null) {
			console.println("attach: " + name + ": no such callback");
			return;
		}
		con.setProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION, SshClient.SshClientBuilder.create(callback.getConnection()).build());
		con.setProperty(ATTACHED, callback.getUuid());
		console.println("Attached to " + callback.getUuid());
	}
}
