/*
 * Holds one SSH certificate authority key pair as a named, UUID-keyed entity whose fields are
 * shown through the template annotations. The object definition forbids creating or updating it
 * from the UI, and the key material, algorithm and fingerprint are read-only there, so code such
 * as the service's generateCA fills them in. The enabled flag decides whether the key is handed
 * out as trusted.
 */
package com.elvevik.plugins.sshteam.config;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;

@ObjectDefinition(resourceKey = CertificateAuthority.RESOURCE_KEY, creatable = false, updatable = false)
@TableView(defaultColumns = { "enabled", "algorithm", "fingerprint" } )
@PageMenu(icon = "fa-file-certificate", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7")
public class CertificateAuthority extends NamedUUIDEntity {

	private static final long serialVersionUID = 7624532617945264235L;

	// Also used by OAuth2CAScope as its bundle and returned by getResourceKey.
	public static final String RESOURCE_KEY = "certificateAuthority";
	
	// Defaults to true; trustedKeys matches enabled = true, so setting false drops this key from
	// the list sent to joining servers.
	@ObjectField(type=FieldType.BOOL, defaultValue = "true")
	Boolean enabled;
	
	@ObjectField(type=FieldType.TEXT, readOnly = true)
	KeyAlgorithm algorithm;
	
	// Private key encoded with the passphrase below, kept out of view in the UI.
	@ObjectField(type=FieldType.TEXT_AREA, readOnly = true, hidden = true)
	String privateKey;
	
	@ObjectField(type=FieldType.TEXT_AREA, readOnly = true)
	String publicKey;
	
	@ObjectField(type=FieldType.TEXT, readOnly = true)
	String fingerprint;
	
	// Random passphrase for privateKey, hidden and flagged MANUAL_ENCRYPTION.
	@ObjectField(type=FieldType.PASSWORD, readOnly = true, hidden = true, options = FieldOptions.MANUAL_ENCRYPTION)
	String privateKeyPassphrase;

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

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}
	
	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public KeyAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(KeyAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
}
