/*
 * Defines a callback device that stores SSH key credentials and device details, extending
 * CallbackDevice with its own resource key. The class annotations register it as a creatable and
 * updatable object, group its four fields into the sshCredentialsView view, and add a row action
 * that opens a device chat page for the row's uuid. Superclass code can reach the private key and
 * passphrase through the overridden getters, so these fields supply the credentials for this
 * device type.
 */
package com.elvevik.plugins.proxy.basic;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableAction;
import com.elvevik.plugins.proxy.callback.CallbackDevice;

@ObjectDefinition(resourceKey = RegisteredCallback.RESOURCE_KEY, creatable = true, updatable = true)
@ObjectViewDefinition("sshCredentialsView")
@GenerateEventTemplates
@LicensedFeature(value = "Devices", group = FeatureGroup.FREE)
@TableAction(bundle = "ai", resourceKey = "manageWithAi", targetKey = "sshDevice", target = TableAction.Target.ROW, window = TableAction.Window.BLANK,
		url = "/app/ui/device-chat/{uuid}", icon = "fa-message-bot")
public class RegisteredCallback extends CallbackDevice {

	private static final long serialVersionUID = 7063167650107238616L;
	
	/**
	 * Shared by the ObjectDefinition annotation and getResourceKey, so changing it here keeps both
	 * in step.
	 */
	public static final String RESOURCE_KEY = "registeredCallbacks";

	@ObjectField(type = FieldType.TEXT_AREA, view = "sshCredentialsView")
	private String publicKey;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "sshCredentialsView")
	private String privateKey;
	
	/**
	 * Unlike the two key fields, the passphrase is a password field flagged for manual encryption.
	 */
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.MANUAL_ENCRYPTION, view = "sshCredentialsView")
	private String privateKeyPassphrase;
	
	@ObjectField(type = FieldType.TEXT, view = "sshCredentialsView")
	private String deviceInfo;
	
	
	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
