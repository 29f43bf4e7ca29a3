package com.elvevik.plugins.devices;

import com.sshtools.common.ssh.SshException;

import java.io.IOException;

/**
 * Connects to a kind of device the program does not reach as a plain SSH client (named by
 * SSHDevice.getConnectorType).
 */
public interface SSHDeviceConnector {

	/**
	 * Sessions on the device, for the browser terminal.
	 */
	com.elvevik.plugins.term.SshSessionFactory createSessionFactory(SSHDevice device);

	boolean isActive(SSHDevice device);

	void validateConnection(SSHDevice device) throws IOException, SshException;
}
