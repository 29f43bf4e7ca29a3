/*
 * Abstract device type for machines that reach this service by calling back over SSH. Subclasses
 * supply the key material and device info. This class routes resolution and connection to the
 * callback resolver and connector, and reports root as the login user.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceConnector;
import com.elvevik.plugins.devices.SSHDeviceResolver;

import java.util.Collection;

@ObjectDefinition(resourceKey = "sshDevice", creatable = false, updatable = false)
@GenerateEventTemplates
@LicensedFeature(value = "Devices", group = FeatureGroup.FREE)
public abstract class CallbackDevice extends SSHDevice {

	private static final long serialVersionUID = 7063167650107238616L;
	
	public static final String CREDENTIALS_VIEW = "sshCredentialsView";

	/**
	 * Hidden, read-only text field in the credentials view, read and written only through the
	 * accessors below.
	 */
	@ObjectField(type = FieldType.TEXT, view = CREDENTIALS_VIEW, readOnly = true, hidden = true)
	private Collection<String> signingKeys;

	public Collection<String> getSigningKeys() {
		return signingKeys;
	}
	
	public void setSigningKeys(Collection<String> signingKeys) {
		this.signingKeys = signingKeys;
	}
	
	@Override
	public Class<? extends SSHDeviceResolver> getResolverType() {
		return CallbackDeviceResolver.class;
	}
	
	@Override
	public Class<? extends SSHDeviceConnector> getConnectorType() {
		return CallbackDeviceConnector.class;
	}
	
	/**
	 * Subclasses return the key as text; CallbackInterfaceFactory decrypts the passphrase from
	 * getPrivateKeyPassphrase and parses this with it.
	 */
	public abstract String getPrivateKey();
	
	public abstract String getPrivateKeyPassphrase();
	
	public abstract String getPublicKey();

	public abstract void setDeviceInfo(String deviceInfo);
	
	public abstract String getDeviceInfo();
	
	@Override
	public String getWhoAmI() {
		return "root";
	}
	
	
}
