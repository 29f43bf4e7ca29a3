/*
 * Stores one node's settings for dialling its server over SSH: where to dial, how long to wait
 * between attempts, the node's own key material, the server key it accepts, and a shell setting.
 * Each field is framework-managed through ObjectField. The link built by NodeServiceImpl reads
 * them through the plain getters.
 */
package com.elvevik.plugins.securenode.client;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * This node's link to its server: the server's address and SSH port, this node's key pair (the host
 * key it shows the server) and the server's public key (the only key it lets sign in).
 */
@ObjectDefinition(resourceKey = NodeConfiguration.RESOURCE_KEY, bundle = NodeConfiguration.RESOURCE_KEY)
public class NodeConfiguration extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "nodeConfiguration";

	@ObjectField(type = FieldType.TEXT)
	String name;

	@ObjectField(type = FieldType.TEXT)
	String hostname;

	/**
	 * The server's Secure Node SSH port, not its web port; as an int, an unset value reads as 0.
	 */
	@ObjectField(type = FieldType.INTEGER)
	int port;

	/**
	 * Milliseconds between dial attempts. The link never waits less than 1000, so 0 and 500 both
	 * give one second.
	 */
	@ObjectField(type = FieldType.INTEGER)
	int reconnectInterval;

	/**
	 * Text form of the node's private key. Together with the passphrase, it yields the host key
	 * pair of the node's SSH server; a key that cannot be read stops the link from being built.
	 */
	@ObjectField(type = FieldType.TEXT_AREA)
	String privateKey;

	@ObjectField(type = FieldType.PASSWORD)
	String passphrase;

	/**
	 * The node's public key; the server's record is expected to hold the same text as its remote
	 * key, as the registration test checks.
	 */
	@ObjectField(type = FieldType.TEXT_AREA)
	String publicKey;

	/**
	 * The server's public key, the only key the node's SSH server lets sign in.
	 */
	@ObjectField(type = FieldType.TEXT_AREA)
	String remoteKey;

	@ObjectField(type = FieldType.TEXT)
	String shellExecutable;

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

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}

	public String getShellExecutable() {
		return shellExecutable;
	}

	public void setShellExecutable(String shellExecutable) {
		this.shellExecutable = shellExecutable;
	}
}
