/*
 * Stored object for one user's public key under the resource key authorizedKeys, which is also its
 * bundle and the path segment of its objects API. The service fills type, bits and fingerprint
 * from the key text on every save, overwriting any values given. The SSH side leaves out keys
 * whose expires date has passed.
 */
package com.elvevik.plugins.keys;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;

import java.util.Date;

/**
 * A public key a user holds, kept as one line of OpenSSH text with its type, size and fingerprint.
 */
@ObjectDefinition(resourceKey = AuthorizedKey.RESOURCE_KEY, bundle = AuthorizedKey.RESOURCE_KEY)
@ObjectServiceBean(bean = AuthorizedKeyService.class)
public class AuthorizedKey extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "authorizedKeys";

	@ObjectField(type = FieldType.TEXT)
	String name;

	/**
	 * OpenSSH text, rewritten in the library's formatted form on each save.
	 */
	@ObjectField(type = FieldType.TEXT_AREA)
	String publicKey;

	/**
	 * Taken from the parsed key on each save; it also becomes the name when none is given.
	 */
	@ObjectField(type = FieldType.TEXT)
	String fingerprint;

	@ObjectField(type = FieldType.TEXT)
	String type;

	/**
	 * Zero until the first save fills it in from the parsed key.
	 */
	@ObjectField(type = FieldType.INTEGER)
	int bits;

	/**
	 * Null means the key never expires; a key whose expiry is exactly now already counts as
	 * expired.
	 */
	@ObjectField(type = FieldType.DATE)
	Date expires;

	/**
	 * The UUID of the user holding the key.
	 */
	@ObjectField(type = FieldType.TEXT)
	String principal;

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

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}
}
