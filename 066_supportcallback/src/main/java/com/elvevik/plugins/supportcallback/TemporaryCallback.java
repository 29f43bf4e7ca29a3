/*
 * A callback device made on demand for an agent connection. It links to its credentials, which
 * supply its key material. Users cannot create, edit or copy it, but may delete several at once.
 * Its "connected" column is drawn by ActiveCallbacksServiceImpl.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectTemplateCapability;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.proxy.callback.CallbackCredentials;
import com.elvevik.plugins.proxy.callback.CallbackDevice;

@ObjectDefinition(
		resourceKey = TemporaryCallback.RESOURCE_KEY,
		creatable = false,
		updatable = false,
		deletable = false,
		capabilities = { ObjectTemplateCapability.DISABLE_COPY })
@ObjectViewDefinition("sshCredentialsView")
@TableView(defaultColumns = {"connected", "memo", "expiry", "remoteIp", "deviceInfo"}, parentColumns = false,
		asChildColumns = false, 
		otherColumns = {@DynamicColumn(resourceKey = "connected", service = ActiveCallbacksServiceImpl.class)},
		multipleDelete = true)
@GenerateEventTemplates
@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-circle-nodes", weight = 2000,
	withPermission = "callbacks.read")
public class TemporaryCallback extends CallbackDevice {

	private static final long serialVersionUID = -435021030722409218L;
	
	public static final String RESOURCE_KEY = "temporaryCallbacks";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE,
			references = "callbackCredentials")
	private CallbackCredentials credentials;
	
	@ObjectField(type = FieldType.TEXT)
	private String deviceInfo;
	
	@ObjectField(type = FieldType.TIME)
	private long expiry;
	
	public boolean isExpired() {
		// Example: created at 1000 ms with expiry 500 gives true only after 1500 ms. A missing
		// creation time gives false.
		return expiry > 0 && (getCreated() != null && System.currentTimeMillis() > getCreated().getTime() + expiry);
	}
	
	public long getExpiry() {
		return expiry;
	}
	
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public TemporaryCallback() {
	}
	
	public TemporaryCallback(CallbackCredentials credentials) {
		this.credentials = credentials;
	}
	
	@Override
	public final String getResourceKey() {
		// Final, so subclasses cannot change the key that the ObjectDefinition relies on.
		return RESOURCE_KEY;
	}
	
	public String getDeviceInfo() {
		return deviceInfo;
	}
	
	public CallbackCredentials getCredentials() {
		return credentials;
	}
	
	public void setCredentials(CallbackCredentials agent) {
		this.credentials = agent;
	}
	
	
	public String getPrivateKey() {
		// The private key, passphrase and public key all come from the linked credentials; none of
		// them is stored here.
		return credentials.getPrivateKey();
	}
	
	public String getPrivateKeyPassphrase() {
		return credentials.getPrivateKeyPassphrase();
	}

	public String getPublicKey() {
		return credentials.getPublicKey();
	}
	
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	
}
