/*
 * Stores and finds SSH devices in the object database, with a write check on save and delete and a
 * read check on allObjects. Saving a client device encrypts its password and passphrase first.
 * Connections are handed to SSHDeviceHelper. createConnector uses the connector bean a device's
 * type names, or else builds a session factory that opens a new host-key-checked client for each
 * connection.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The devices of the current tenant. Reading needs sshDevice.read and saving sshDevice.update; a
 * client device's password and passphrase are kept encrypted.
 */
@Service
public class SSHDeviceServiceImpl extends AbstractUUIDObjectServceImpl<SSHDevice> implements SSHDeviceService {

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private EncryptionService encryptionService;

	@Autowired
	@Lazy
	private SSHDeviceHelper helper;

	@Override
	protected Class<SSHDevice> getResourceClass() {
		return SSHDevice.class;
	}

	@Override
	public Iterable<SSHDevice> allObjects() {
		permissionService.assertRead(SSHDevice.RESOURCE_KEY);
		return super.allObjects();
	}

	@Override
	public Collection<SSHDevice> getDevicesWithTag(String tag) {
		// Loads every device and filters in memory; a tag must match exactly, and no match gives
		// an empty list.
		return objectDatabase.searchObjects(SSHDevice.class).stream().filter(d -> d.getTags().contains(tag)).toList();
	}

	@Override
	public SSHDevice getDevice(String name) {
		return objectDatabase.get(SSHDevice.class, SearchField.eq("name", name));
	}

	@Override
	public <T extends SSHDevice> T getDevice(String name, Class<T> type) {
		var device = getDevice(name);
		// A device of another kind under that name is reported as not found; asking for
		// SSHClientDevice by a name held by some other SSHDevice subclass throws "No
		// SSHClientDevice <name>".
		if (!type.isInstance(device)) {
			throw new ObjectNotFoundException("No " + type.getSimpleName() + " " + name);
		}
		return type.cast(device);
	}

	@Override
	public <T extends SSHDevice> Stream<T> streamAllOfType(Class<T> type) {
		// Streams super.allObjects(), so it does not go through this class's read check; the
		// filter runs before the cast, so the cast cannot fail.
		return StreamSupport.stream(super.allObjects().spliterator(), false).filter(type::isInstance).map(type::cast);
	}

	@Override
	public String saveOrUpdate(SSHDevice device) {
		permissionService.assertWrite(SSHDevice.RESOURCE_KEY);
		// Only client devices get their password and passphrase encrypted here; other kinds are
		// saved as they are.
		if (device instanceof SSHClientDevice client) {
			client.setPassword(encryptionService.encrypt(client.getPassword()));
			client.setPassphrase(encryptionService.encrypt(client.getPassphrase()));
		}
		return super.saveOrUpdate(device);
	}

	@Override
	public void deleteObject(SSHDevice device) {
		permissionService.assertWrite(SSHDevice.RESOURCE_KEY);
		super.deleteObject(device);
	}

	@Override
	public SshClient createClient(SSHDevice device, boolean verifyHostKey) throws IOException, SshException {
		return helper.createClient(device, verifyHostKey);
	}

	@Override
	public SshSessionFactory createConnector(SSHDevice device) {
		if (device.getConnectorType() != null) {
			// The connector class is resolved through App.bean and asked for the session factory,
			// so this path never builds a client itself.
			return App.bean(device.getConnectorType()).createSessionFactory(device);
		}
		return new SshSessionFactory() {
			@Override
			public String getConnectionInfo() {
				return device.getName();
			}

			@Override
			public SshConnection getConnection() throws IOException, SshException {
				// Each call opens a new client with host key checking on; the connection info
				// shown is the device name.
				return createClient(device, true).getConnection();
			}
		};
	}
}
