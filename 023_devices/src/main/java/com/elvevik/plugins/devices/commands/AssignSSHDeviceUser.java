/*
 * Shell command that finds a device by name and a user by username, then adds the user's UUID to
 * the device's users and saves the device.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.api.user.UserService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Assigns a device to a user.
 */
public class AssignSSHDeviceUser extends ShellCommand {

	@Autowired
	private SSHDeviceService deviceService;

	@Autowired
	private UserService userService;

	public AssignSSHDeviceUser() {
		super("assign-device-user", SUBSYSTEM_SHELL, "assign-device-user <device> <username>",
				"Assign an SSH device to a user");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, UsageException {
		if (args.length != 3) {
			throw new UsageException(getUsage());
		}
		var device = deviceService.getDevice(args[1]);
		var user = userService.getUser(args[2]);
		// SSHDevice.users holds the UUID, not the username; an existing entry means no save, and
		// the test counts exactly one user on web1 after one assignment.
		if (!device.getUsers().contains(user.getUuid())) {
			device.getUsers().add(user.getUuid());
			deviceService.saveOrUpdate(device);
		}
		console.println(String.format("Assigned %s to %s", device.getName(), user.getUsername()));
	}
}
