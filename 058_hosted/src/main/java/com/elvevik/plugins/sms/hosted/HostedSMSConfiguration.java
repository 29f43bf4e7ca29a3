/*
 * Holds the system-wide settings of the hosted SMS client as a singleton entity. Its ObjectField
 * annotations declare three fields to the template layer: an on/off flag that defaults to false, a
 * service address, and a private key stored as a password with automatic encryption. RESOURCE_KEY
 * serves as the resource key, the message bundle name and the value returned by getResourceKey.
 * HostedSMSTest fills the address with this program's own port and the key with the messaging
 * configuration's key.
 */
package com.elvevik.plugins.sms.hosted;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The system-wide settings of the hosted SMS service: whether it is used, its address and the
 * Ed25519 private key (base64url) that signs each request.
 */
@ObjectDefinition(resourceKey = HostedSMSConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true,
		bundle = HostedSMSConfiguration.RESOURCE_KEY)
public class HostedSMSConfiguration extends SingletonUUIDEntity {

	/**
	 * Fixed serialization id for the serialized form of this entity.
	 */
	private static final long serialVersionUID = 3410870211574120514L;

	/**
	 * getResourceKey returns this same key, and it is the name the object API uses for these
	 * settings.
	 */
	public static final String RESOURCE_KEY = "hostedSmsConfiguration";

	/**
	 * The default of false comes from the annotation; the field itself is a boxed Boolean with no
	 * initial value.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;

	@ObjectField(type = FieldType.TEXT)
	String url;

	/**
	 * In HostedSMSTest, putting any key other than the messaging configuration's here makes sends
	 * fail with "Invalid signature".
	 */
	@ObjectField(type = FieldType.PASSWORD, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String privateKey;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
}
