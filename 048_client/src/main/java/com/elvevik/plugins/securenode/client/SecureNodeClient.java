/*
 * Carries the fields of the server's secureNodes record as plain JSON properties, with the UUID
 * inherited from JsonUUIDResource; nothing here checks or transforms a value.
 */
package com.elvevik.plugins.securenode.client;

import com.elvevik.plugins.securenode.client.wizard.JsonUUIDResource;

import java.util.Collection;

/**
 * The server's record of this node, as the node sends it to the server's objects API
 * (secureNodes).
 */
public class SecureNodeClient extends JsonUUIDResource {

	/**
	 * Seen from the server side, privateKey, passphrase and publicKey belong to the server's key
	 * and remoteKey is the node's public key, as the server test's record shows.
	 */
	String name;
	String privateKey;
	String passphrase;
	String publicKey;
	String remoteKey;
	/**
	 * The elements are untyped, so route entries pass through with whatever shape the JSON gives
	 * them.
	 */
	Collection<Object> routes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Collection<Object> getRoutes() {
		return routes;
	}

	public void setRoutes(Collection<Object> routes) {
		this.routes = routes;
	}
}
