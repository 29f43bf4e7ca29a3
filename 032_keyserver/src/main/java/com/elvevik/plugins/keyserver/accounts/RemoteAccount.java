/*
 * Defines a remote account record: one user account on one device, together with the host name and
 * IP address it was registered from. The generic UI cannot create these records;
 * RemoteAccountService creates them when a device registers, and every field is read-only in the
 * views. The index on account and deviceUUID matches the lookup the service uses to find an
 * existing record.
 */
package com.elvevik.plugins.keyserver.accounts;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AssignableUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.Index;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;

@ObjectDefinition(
		resourceKey = RemoteAccount.RESOURCE_KEY, 
		creatable = false,
		scope = ObjectScope.ASSIGNED,
		type = ObjectType.COLLECTION,
		updatable = true)
@ObjectServiceBean(bean = RemoteAccountService.class)
@Index(columns = { "account", "deviceUUID" })
@TableView(defaultColumns = { "account", "hostname", "ipAddress"})
@GenerateEventTemplates(RemoteAccount.RESOURCE_KEY)
@ObjectViews({
	@ObjectViewDefinition(value = RemoteAccount.ACCOUNT_VIEW, bundle = RemoteAccount.RESOURCE_KEY),
	@ObjectViewDefinition(value = RemoteAccount.HOST_VIEW, bundle = RemoteAccount.RESOURCE_KEY)
})
public class RemoteAccount extends AssignableUUIDEntity {

	
	private static final long serialVersionUID = -3828247507258967055L;
	
	public static final String RESOURCE_KEY = "remoteAccounts";
	
	public static final String ACCOUNT_VIEW = "remoteAccountAccount";
	public static final String HOST_VIEW = "remoteAccountHost";
	
	// Identifies the device. It is hidden and read-only, and forms half of the pair the service
	// uses to look accounts up.
	@ObjectField(
			type = FieldType.TEXT,
			readOnly = true,
			hidden = true)
	String deviceUUID;
	
	@ObjectView(ACCOUNT_VIEW)
	@ObjectField(
			type = FieldType.TEXT,
			readOnly = true)
	String account;
	
	@ObjectView(HOST_VIEW)
	@ObjectField(
			type = FieldType.TEXT,
			readOnly = true)
	String hostname;
	
	// Set from the remoteAddr passed to the service at registration, not from a field the device
	// reports itself.
	@ObjectView(HOST_VIEW)
	@ObjectField(
			type = FieldType.TEXT,
			readOnly = true)
	String ipAddress;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
