/*
 * Per-user stored record of an enrolled authenticator app, holding the shared TOTP secret and the
 * provider key it was registered under. The object definition makes it personal and neither
 * creatable nor updatable through generic forms; devices are built in code and saved after a first
 * valid code.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.auth.AuthenticationDevice;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = "totpDevices", scope = ObjectScope.PERSONAL, creatable = false, updatable = false, bundle = "totp")
public class TotpAuthenticationDevice extends AuthenticationDevice {

	private static final long serialVersionUID = -8273049955596483126L;

	public static final String RESOURCE_KEY = "totpDevices";
	
	@Validator(type = { ValidationType.REQUIRED })
	@ObjectField(type = FieldType.TEXT, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, hidden = true)
	String secretKey;

	@Validator(type = { ValidationType.REQUIRED })
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	String deviceType;

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
