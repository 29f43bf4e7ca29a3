/*
 * Shell command that splits a user@host[:port] target into a new SSHClientDevice, takes the
 * password from the arguments or a prompt, and saves the device through the device service.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates a device reached as an SSH client: name, user@host[:port], and the password (asked for
 * where not given).
 */
public class CreateSSHDevices extends ShellCommand {

	@Autowired
	private SSHDeviceService deviceService;

	public CreateSSHDevices() {
		super("create-device", SUBSYSTEM_SHELL, "create-device <name> <user@host[:port]> [password]",
				"Create an SSH device");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, UsageException {
		// Needs a name and a target (args[0] is the command) and an @ in the target; otherwise the
		// usage text is thrown, as the test's create-device bad shows.
		if (args.length < 3 || !args[2].contains("@")) {
			throw new UsageException(getUsage());
		}
		var device = new SSHClientDevice();
		device.setName(args[1]);
		var target = args[2];
		// Split at the last @, so a username may itself contain @; for root@web:2200 the username
		// is root and the rest is web:2200.
		device.setUsername(target.substring(0, target.lastIndexOf('@')));
		var host = target.substring(target.lastIndexOf('@') + 1);
		// The port comes from after the first colon: web:2200 gives port 2200 and host web. A
		// non-numeric port becomes a usage error, and with no colon the default 22 stays.
		if (host.contains(":")) {
			try {
				device.setPortToConnect(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
			} catch (NumberFormatException e) {
				throw new UsageException(getUsage());
			}
			host = host.substring(0, host.indexOf(':'));
		}
		device.setHostToConnect(host);
		// A fourth argument is the password; otherwise the console prompts for one.
		device.setPassword(args.length > 3 ? args[3] : console.readLine("Password: "));
		deviceService.saveOrUpdate(device);
		console.println("Created device " + device.getName());
	}
}
