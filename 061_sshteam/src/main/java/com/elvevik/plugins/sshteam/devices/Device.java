/*
 * Stores, per user, a client device that is identified by a key fingerprint. Each record also
 * holds the device's public key, the address it last connected from, the last token it was issued
 * and when that token expires. The class annotations register it as a personal-scope object that
 * users can update and delete but not create, add two menu entries and set the default table
 * columns. The field annotations decide which view shows each value and whether users can edit it.
 */
package com.elvevik.plugins.sshteam.devices;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.repository.PersonalNamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;

import java.util.Date;

@PageMenus({
	@PageMenu(
		icon = "fa-terminal",
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
		withPermission = Device.RESOURCE_KEY + ".read"
	),	
	@PageMenu(
		bundle = Device.RESOURCE_KEY,
		i18n = Device.RESOURCE_KEY + ".name",
		icon = "fa-terminal",
		parent = "390a4865-e96a-4382-929f-ab0db0591fe7",
		path = "/app/ui/search/" + Device.RESOURCE_KEY
	)

})
@ObjectDefinition(
		resourceKey = Device.RESOURCE_KEY, 
		scope = ObjectScope.PERSONAL,
		creatable = false,
		updatable = true,
		deletable = true
		)
@TableView(defaultColumns = {"name", "fingerprint", "created", "lastModified", "lastIPAddress"})
public class Device extends PersonalNamedUUIDEntity {

	private static final long serialVersionUID = -9128019657592751306L;

	// Shared key for the menu permission, bundle, search path and getResourceKey;
	// DeviceAuthorizationPostAuthentication also uses it as its bundle.
	public static final String RESOURCE_KEY = "clientDevices";

	@ObjectField(readOnly = true, type = FieldType.TEXT, view = "identity")
	String fingerprint;
	
	@ObjectField(readOnly = true, type = FieldType.TEXT_AREA, view = "identity")
	String publicKey;
	
	// Accepted if it passes either the IPv4 or the IPv6 validator; the authorization page fills it
	// from the request's remote address.
	@ObjectField(readOnly = true, type = FieldType.TEXT)
	@Validators(value = {
			@Validator(type = ValidationType.IPV4),
			@Validator(type = ValidationType.IPV6)			
	})
	String lastIPAddress;
	
	// Stored with automatic encryption; the authorization page writes "tk_" plus 64 random
	// alphanumerics, 67 characters in all.
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String lastToken;
	
	// The only editable field here, so a user can shorten or extend a device's trust by hand.
	@ObjectField(readOnly = false, type = FieldType.TIMESTAMP, view = "authorization")
	Date tokenExpiry;
	
	// A boxed Boolean, so it reads null until something sets it.
	@ObjectField(readOnly = true, type = FieldType.BOOL, view = "authorization")
	Boolean permanentAuthorization;

	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getLastIPAddress() {
		return lastIPAddress;
	}

	public void setLastIPAddress(String lastIPAddress) {
		this.lastIPAddress = lastIPAddress;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getLastToken() {
		return lastToken;
	}

	public void setLastToken(String lastToken) {
		this.lastToken = lastToken;
	}

	public Date getTokenExpiry() {
		return tokenExpiry;
	}

	public void setTokenExpiry(Date tokenExpiry) {
		this.tokenExpiry = tokenExpiry;
	}

	public Boolean getPermanentAuthorization() {
		return permanentAuthorization;
	}

	public void setPermanentAuthorization(Boolean permanentAuthorization) {
		this.permanentAuthorization = permanentAuthorization;
	}	
	
}
