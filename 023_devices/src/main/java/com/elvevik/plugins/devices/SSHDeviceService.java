package com.elvevik.plugins.devices;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Stream;

public interface SSHDeviceService extends AbstractUUIDObjectService<SSHDevice> {

	Collection<SSHDevice> getDevicesWithTag(String tag);

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where no device has the name
	 */
	SSHDevice getDevice(String name);

	<T extends SSHDevice> T getDevice(String name, Class<T> type);

	<T extends SSHDevice> Stream<T> streamAllOfType(Class<T> type);

	/**
	 * A connection to the device, signed in (see SSHDeviceHelper).
	 */
	SshClient createClient(SSHDevice device, boolean verifyHostKey) throws IOException, SshException;

	/**
	 * Sessions on the device: through the connector its type names, else over a new client.
	 */
	com.elvevik.plugins.term.SshSessionFactory createConnector(SSHDevice device);
}
