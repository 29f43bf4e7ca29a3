/*
 * Stores one tenant's callback settings as a singleton object under the callbackConfiguration
 * resource key. getResourceKey returns the same constant that the annotation uses.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The callback settings of a tenant: the vendor key this side signs in to agents with, and its
 * public key for the agents.
 */
@ObjectDefinition(resourceKey = CallbackConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
public class CallbackConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "callbackConfiguration";

	/**
	 * Hidden from the form; this is the key text that this side signs in to agents with.
	 */
	@ObjectField(type = FieldType.TEXT_AREA, hidden = true)
	String vendorKey;

	/**
	 * A hidden plain text field, not a password field.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String vendorKeyPassphrase;

	/**
	 * Shown in the form but read-only there.
	 */
	@ObjectField(type = FieldType.TEXT_AREA, readOnly = true)
	String publicKey;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getVendorKey() {
		return vendorKey;
	}

	public void setVendorKey(String vendorKey) {
		this.vendorKey = vendorKey;
	}

	public String getVendorKeyPassphrase() {
		return vendorKeyPassphrase;
	}

	public void setVendorKeyPassphrase(String vendorKeyPassphrase) {
		this.vendorKeyPassphrase = vendorKeyPassphrase;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
