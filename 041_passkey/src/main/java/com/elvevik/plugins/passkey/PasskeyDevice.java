/*
 * Stores one registered passkey per record as a personal object of its owner, so each user sees
 * only their own. Users can neither create nor edit these records; PasskeyService writes them when
 * registration finishes and updates the signature count after each successful assertion.
 */
package com.elvevik.plugins.passkey;

import com.elvevik.api.auth.AuthenticationDevice;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A user's registered passkey: its credential id, COSE public key and signature count, and the
 * user handle it was made for (all Base64url).
 */
@ObjectDefinition(resourceKey = PasskeyDevice.RESOURCE_KEY, scope = ObjectScope.PERSONAL, creatable = false, updatable = false, bundle = PasskeyConfiguration.RESOURCE_KEY)
public class PasskeyDevice extends AuthenticationDevice {

	private static final long serialVersionUID = 1L;

	/**
	 * The provider also uses this key as its authenticator key.
	 */
	public static final String RESOURCE_KEY = "passkeyDevices";

	/**
	 * The Base64url id of the credential; finishAssertion finds the device by this value among the
	 * user's passkeys.
	 */
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	String credentialId;

	/**
	 * The public key in COSE form, given back to the relying party as bytes when an assertion is
	 * checked.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String publicKeyCose;

	/**
	 * The Base64url form of the UTF-8 bytes of the owner's UUID, so every passkey of one user
	 * carries the same handle.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String userHandle;

	/**
	 * Replaced with the count from each successful assertion.
	 */
	@ObjectField(type = FieldType.LONG, hidden = true)
	Long signatureCount;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public String getPublicKeyCose() {
		return publicKeyCose;
	}

	public void setPublicKeyCose(String publicKeyCose) {
		this.publicKeyCose = publicKeyCose;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(String userHandle) {
		this.userHandle = userHandle;
	}

	public Long getSignatureCount() {
		return signatureCount;
	}

	public void setSignatureCount(Long signatureCount) {
		this.signatureCount = signatureCount;
	}
}
