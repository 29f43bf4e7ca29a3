/*
 * Shell command that adds a role name to a device's roles and saves the device; the role name is
 * stored as typed, with no lookup.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Assigns a device to a role, by the role's name.
 */
public class AssignSSHDeviceRole extends ShellCommand {

	@Autowired
	private SSHDeviceService deviceService;

	public AssignSSHDeviceRole() {
		super("assign-device-role", SUBSYSTEM_SHELL, "assign-device-role <device> <role>",
				"Assign an SSH device to a role");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, UsageException {
		// args[0] is the command name, so 3 means device and role.
		if (args.length != 3) {
			throw new UsageException(getUsage());
		}
		var device = deviceService.getDevice(args[1]);
		// A role already present is not added twice and nothing is saved, but the confirmation
		// still prints.
		if (!device.getRoles().contains(args[2])) {
			device.getRoles().add(args[2]);
			deviceService.saveOrUpdate(device);
		}
		console.println(String.format("Assigned %s to role %s", device.getName(), args[2]));
	}
}
