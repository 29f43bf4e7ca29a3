/*
 * Prints the username, the tenant name and the attached callback. The tenant comes from the proxy
 * helper, and the attachment is the UUID that AttachCallback stored.
 */
package com.elvevik.plugins.proxy.commands;

import com.elvevik.plugins.proxy.SSHProxyHelper;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tells who the shell's user is, in which tenant, and the callback or device the session is attached
 * to.
 */
public class Who extends ShellCommand {

	@Autowired
	private SSHProxyHelper proxyHelper;

	@Autowired
	private CallbackService callbackService;

	public Who() {
		super("who", SUBSYSTEM_SHELL, "who", "Show the user, tenant and attached callback");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException {
		var con = console.getConnection();
		console.println("User: " + con.getUsername());
		console.println("Tenant: " + proxyHelper.getTenant(con).getName());
		var attached = (String) con.getProperty(AttachCallback.ATTACHED);
		// A stored UUID that is no longer among the connected callbacks prints as none, the same
		// as no attachment.
		var callback = attached == null ? null : callbackService.getCallbacks().stream()
				.filter(c -> c.getUuid().equals(attached)).findFirst().orElse(null);
		console.println("Attached: " + (callback == null ? "none" : callback.getUsername() + " (" + callback.getUuid() + ")"));
	}
}
