/*
 * Collects, as a wizard form object, where the server to register with is reached and the account
 * to use there; the set-up's finish step reads it from the wizard state.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The server step's form: the server this node registers with and the credentials of a user there.
 */
@ObjectDefinition(resourceKey = Server.RESOURCE_KEY, bundle = "nodeSetup")
public class Server extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "server";

	@ObjectField(type = FieldType.TEXT)
	String hostname;

	/**
	 * The initializer matches the annotation default, so an object built in code, as in the
	 * registration test, also starts at 443.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "443")
	int port = 443;

	/**
	 * No default is declared, so a new form starts with this off.
	 */
	@ObjectField(type = FieldType.BOOL)
	boolean ignoreSSLErrors;

	@ObjectField(type = FieldType.TEXT)
	String username;

	/**
	 * Typed as PASSWORD for the form, but kept here as a plain String.
	 */
	@ObjectField(type = FieldType.PASSWORD)
	String password;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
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

	public boolean isIgnoreSSLErrors() {
		return ignoreSSLErrors;
	}

	public void setIgnoreSSLErrors(boolean ignoreSSLErrors) {
		this.ignoreSSLErrors = ignoreSSLErrors;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
