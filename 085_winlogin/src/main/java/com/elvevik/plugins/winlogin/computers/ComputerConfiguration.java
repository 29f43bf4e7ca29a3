/*
 * Singleton settings for the Windows credential provider feature, shown as a configuration page
 * with two views. The provider view comes first (weight 0) and the computers view follows (weight
 * 1000). The computers view holds the registration key pair that ComputerController uses. Requests
 * must present the public key, and the private key signs registration replies. The enforcement
 * flag, true by default, makes that key mandatory for registration. The provider view holds a
 * branding switch, also true by default.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(resourceKey = ComputerConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ConfigurationItem(
		icon = "fa-windows",
		iconGroup = "fa-brands",
		feature = "Windows Credential Provider"
)

@GenerateEventTemplates
@ObjectViews(value= {
		@ObjectViewDefinition(
				value = ComputerConfiguration.CREDS_PROVIDER, 
				weight = 0),
		@ObjectViewDefinition(
				value = ComputerConfiguration.COMPUTERS, 
				weight = 1000)
})
public class ComputerConfiguration extends SingletonUUIDEntity {
	
	private static final long serialVersionUID = -400729133946923209L;

	public static final String RESOURCE_KEY = "windowsComputerConfiguration";
	
	// View names that the fields below reference through their view attribute.
	public static final String COMPUTERS = "computerView";
	
	public static final String CREDS_PROVIDER = "credsProviderView";

	// Hidden from the form. When true, register rejects any request that has no registration key.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", hidden = true, view = COMPUTERS)
	boolean enforceComputerSecurity;
	
	// Hex-encoded Ed25519 private key that the controller decodes to sign registration replies. It
	// is stored with automatic encryption and hidden from the form.
	@ObjectField(type = FieldType.TEXT, hidden = true, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, view = COMPUTERS)
	String computerRegistrationPrivateKey;
	
	// Read-only in the form. Registration compares it with the client's key ignoring case. The
	// password change endpoint compares it with its secret exactly. The computers search page also
	// displays it.
	@ObjectField(type = FieldType.TEXT, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, view = COMPUTERS, readOnly = true)
	String computerRegistrationPublicKey;
	
	// A boxed Boolean, so callers should allow for null.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = CREDS_PROVIDER)
	Boolean brandCredentialProvider;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public boolean isEnforceComputerSecurity() {
		return enforceComputerSecurity;
	}

	public void setEnforceComputerSecurity(boolean enforceComputerSecurity) {
		this.enforceComputerSecurity = enforceComputerSecurity;
	}

	public String getComputerRegistrationPrivateKey() {
		return computerRegistrationPrivateKey;
	}

	public void setComputerRegistrationPrivateKey(String computerRegistrationPrivateKey) {
		this.computerRegistrationPrivateKey = computerRegistrationPrivateKey;
	}

	public String getComputerRegistrationPublicKey() {
		return computerRegistrationPublicKey;
	}

	public void setComputerRegistrationPublicKey(String computerRegistrationPublicKey) {
		this.computerRegistrationPublicKey = computerRegistrationPublicKey;
	}

	public Boolean getBrandCredentialProvider() {
		return brandCredentialProvider;
	}

	public void setBrandCredentialProvider(Boolean brandCredentialProvider) {
		this.brandCredentialProvider = brandCredentialProvider;
	}
	
	
}
