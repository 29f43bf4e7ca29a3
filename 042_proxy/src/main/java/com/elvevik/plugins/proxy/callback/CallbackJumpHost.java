/*
 * Device record for a host reached through a callback device. It names the callback to route
 * through, the target host, port and user, and optional public keys. Resolution and connection use
 * the same resolver and connector as CallbackDevice, which follow the callback reference to the
 * live connection.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceConnector;
import com.elvevik.plugins.devices.SSHDeviceResolver;

import java.util.Collection;

@ObjectDefinition(resourceKey = CallbackJumpHost.RESOURCE_KEY)
@GenerateEventTemplates
@ObjectViewDefinition(value = CallbackJumpHost.VIEW_AUTH, weight = 1000)
@LicensedFeature(value = "Devices", group = FeatureGroup.FREE)
public class CallbackJumpHost extends SSHDevice {

	private static final long serialVersionUID = -431153728600228852L;

	public static final String RESOURCE_KEY = "callbackJumpHosts";
	public static final String VIEW_AUTH = "callbackAuth";
	
	
	/**
	 * References a stored sshDevice; CallbackDeviceConnector follows it to find the live callback
	 * connection, so it must be set for a session or activity check to work.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "sshDevice", view = "sshDeviceHost")
	CallbackDevice callback;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = "sshDeviceHost")
	@Validator(type = ValidationType.REQUIRED)
	String hostToConnect;
	
	/**
	 * Defaults to 22 both in the form and for a newly constructed object.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "22", searchable = true, view = "sshDeviceHost")
	@Validator(type = ValidationType.REQUIRED)
	int portToConnect = 22;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = "sshDeviceHost")
	@Validator(type = ValidationType.REQUIRED)
	String username;
	
	/**
	 * Shown in the callbackAuth view, which this class declares with weight 1000.
	 */
	@ObjectField(type = FieldType.TEXT, searchable = true, view = VIEW_AUTH)
	Collection<String> publicKeys;
		
	@Override
	public String getResourceKey() {
		// Same value as the resource key in the ObjectDefinition annotation on this class.
		return RESOURCE_KEY;
	}
	
	@Override
	public String getDeviceInfo() {
		// Always null; jump hosts carry no device info of their own.
		return null;
	}
	
	@Override
	public Class<? extends SSHDeviceResolver> getResolverType() {
		return CallbackDeviceResolver.class;
	}
	
	@Override
	public Class<? extends SSHDeviceConnector> getConnectorType() {
		return CallbackDeviceConnector.class;
	}

	public CallbackDevice getCallback() {
		return callback;
	}

	public void setCallback(CallbackDevice callback) {
		this.callback = callback;
	}

	public String getHostToConnect() {
		return hostToConnect;
	}

	public void setHostToConnect(String hostToConnect) {
		this.hostToConnect = hostToConnect;
	}

	public int getPortToConnect() {
		return portToConnect;
	}

	public void setPortToConnect(int portToConnect) {
		this.portToConnect = portToConnect;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Collection<String> getPublicKeys() {
		return publicKeys;
	}

	public void setPublicKeys(Collection<String> publicKeys) {
		this.publicKeys = publicKeys;
	}	
}
