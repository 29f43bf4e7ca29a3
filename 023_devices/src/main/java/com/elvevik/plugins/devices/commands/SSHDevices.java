/*
 * Shell command that prints one line per device: the name padded to 20, getDeviceInfo padded to
 * 30, then getWhoAmI.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lists the devices: name, where it is reached and as whom.
 */
public class SSHDevices extends ShellCommand {

	@Autowired
	private SSHDeviceService deviceService;

	public SSHDevices() {
		super("devices", SUBSYSTEM_SHELL, "devices", "List the SSH devices");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException {
		// allObjects runs the service's read check, so listing needs sshDevice.read; a client
		// device prints as host:port, e.g. web:2200.
		for (var device : deviceService.allObjects()) {
			console.println(String.format("%-20s %-30s %s", device.getName(), device.getDeviceInfo(), device.getWhoAmI()));
		}
	}
}
