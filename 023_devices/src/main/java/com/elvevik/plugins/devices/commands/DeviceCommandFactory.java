/*
 * Registers the four device commands with the shell's command factory once Spring has built this
 * component; each name matches the name the command's constructor passes to ShellCommand.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.plugins.sshd.commands.AbstractAutowiredCommandFactory;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The device commands of the program's shell.
 */
@Component
public class DeviceCommandFactory extends AbstractAutowiredCommandFactory {

	@PostConstruct
	private void postConstruct() {
		installCommand("devices", SSHDevices.class);
		installCommand("create-device", CreateSSHDevices.class);
		installCommand("assign-device-user", AssignSSHDeviceUser.class);
		installCommand("assign-device-role", AssignSSHDeviceRole.class);
	}
}
