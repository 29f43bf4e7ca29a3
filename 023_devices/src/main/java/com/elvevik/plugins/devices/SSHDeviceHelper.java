/*
 * Declares how SSH clients to devices are opened and authenticated, and how they are wrapped as
 * terminal connectors.
 */
package com.elvevik.plugins.devices;

import com.elvevik.plugins.term.SshClientConnector;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

public interface SSHDeviceHelper {

	SshClient createClient(SSHDevice device, boolean verifyHostKey) throws IOException, SshException;

	SshClientConnector createConnector(SSHDevice device);

}
