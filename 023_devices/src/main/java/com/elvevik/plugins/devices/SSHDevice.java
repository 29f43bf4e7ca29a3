package com.elvevik.plugins.devices;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.sshtools.common.ssh.SecurityLevel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A device the program reaches over SSH. Each kind of device says where and how to connect; the
 * base keeps its name, tags, the users and roles it is assigned to and its known host key.
 */
@ObjectDefinition(resourceKey = SSHDevice.RESOURCE_KEY, bundle = SSHDevice.RESOURCE_KEY)
public abstract class SSHDevice extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "sshDevice";

	@ObjectField(type = FieldType.TEXT)
	String name;

	@ObjectField(type = FieldType.TEXT)
	Collection<String> tags = new ArrayList<>();

	/**
	 * UUIDs of the users the device is assigned to.
	 */
	@ObjectField(type = FieldType.TEXT)
	Collection<String> users = new ArrayList<>();

	/**
	 * Names of the roles the device is assigned to.
	 */
	@ObjectField(type = FieldType.TEXT)
	Collection<String> roles = new ArrayList<>();

	/**
	 * The device's host key (OpenSSH text), kept at the first connection and checked at every
	 * later one.
	 */
	@ObjectField(type = FieldType.TEXT)
	String hostKey;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<String> getTags() {
		return tags;
	}

	public void setTags(Collection<String> tags) {
		this.tags = tags;
	}

	public Collection<String> getUsers() {
		return users;
	}

	public void setUsers(Collection<String> users) {
		this.users = users;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	public String getHostKey() {
		return hostKey;
	}

	public void setHostKey(String hostKey) {
		this.hostKey = hostKey;
	}

	public String getHostToConnect() {
		return null;
	}

	public int getPortToConnect() {
		return 22;
	}

	public String getUsername() {
		return null;
	}

	/**
	 * The password, encrypted.
	 */
	public String getPassword() {
		return null;
	}

	/**
	 * The private key (OpenSSH or PEM text), or blank.
	 */
	public String getPrivateKey() {
		return null;
	}

	/**
	 * The private key's passphrase, encrypted (none where the device keeps no key of its own).
	 */
	public String getPassphrase() {
		return null;
	}

	public SecurityLevel getSecurityLevel() {
		return SecurityLevel.STRONG;
	}

	public String getDeviceInfo() {
		return getHostToConnect() + ":" + getPortToConnect();
	}

	/**
	 * The account the device is signed in to.
	 */
	public String getWhoAmI() {
		return getUsername();
	}

	/**
	 * The resolver of this kind of device, or null where it is reached by its own address.
	 */
	public Class<? extends SSHDeviceResolver> getResolverType() {
		return null;
	}

	/**
	 * The connector of this kind of device, or null where the program connects to it as an SSH
	 * client.
	 */
	public Class<? extends SSHDeviceConnector> getConnectorType() {
		return null;
	}
}
