/*
 * Holds where and how the program signs in to a device it reaches as an SSH client: host, port,
 * username, password, private key with its passphrase, and the security level. Each getter
 * overrides the SSHDevice one, which otherwise answers null, port 22 or STRONG. That is how
 * SSHDevice.getDeviceInfo and getWhoAmI come to give this device's host:port and username. The
 * fields carry @ObjectField, so the template layer and the objects API read and write them by
 * name, as the tests do by posting JSON to sshClientDevice. Password and passphrase are set here
 * as given; SSHDeviceServiceImpl.saveOrUpdate replaces them with encrypted text before storing.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.sshtools.common.ssh.SecurityLevel;

/**
 * A device the program connects to as an SSH client, by its host and port, signing in with a key
 * or a password.
 */
@ObjectDefinition(resourceKey = SSHClientDevice.RESOURCE_KEY, bundle = SSHDevice.RESOURCE_KEY)
@ObjectServiceBean(bean = SSHDeviceService.class)
public class SSHClientDevice extends SSHDevice {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "sshClientDevice";

	@ObjectField(type = FieldType.TEXT)
	String hostToConnect;

	/**
	 * The annotation default and the initializer are both 22, so a device built in code and one
	 * built from the template start alike; create-device keeps 22 when its target has no :port.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "22")
	int portToConnect = 22;

	@ObjectField(type = FieldType.TEXT)
	String username;

	/**
	 * Plain text until SSHDeviceServiceImpl.saveOrUpdate encrypts it; a device read back from the
	 * service holds the encrypted form, as the test checks.
	 */
	@ObjectField(type = FieldType.TEXT)
	String password;

	@ObjectField(type = FieldType.TEXT_AREA)
	String privateKey;

	@ObjectField(type = FieldType.TEXT)
	String passphrase;

	/**
	 * Default and initializer are both STRONG, the same value the SSHDevice getter gives.
	 */
	@ObjectField(type = FieldType.ENUM, defaultValue = "STRONG")
	SecurityLevel securityLevel = SecurityLevel.STRONG;

	@Override
	public String getResourceKey() {
		// Returns its own key rather than sshDevice, matching the @ObjectDefinition resource key,
		// while the bundle stays the shared sshDevice one.
		return RESOURCE_KEY;
	}

	@Override
	public String getHostToConnect() {
		return hostToConnect;
	}

	public void setHostToConnect(String hostToConnect) {
		this.hostToConnect = hostToConnect;
	}

	@Override
	public int getPortToConnect() {
		return portToConnect;
	}

	public void setPortToConnect(int portToConnect) {
		this.portToConnect = portToConnect;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
}
