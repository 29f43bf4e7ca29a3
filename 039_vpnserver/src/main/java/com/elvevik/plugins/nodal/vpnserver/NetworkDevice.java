/*
 * A persisted device record stored under networkDevices, tying a network client to a key and a
 * leased address. A device starts authorised, and deauthorize only ever clears that flag; the
 * class has no way to set it back. The client's lease methods write the address.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A device of a network client: its WireGuard public key, the address it leased and whether it
 * is still authorised.
 */
@ObjectDefinition(resourceKey = NetworkDevice.RESOURCE_KEY)
@GenerateEventTemplates
public class NetworkDevice extends AbstractUUIDEntity {

	private static final long serialVersionUID = 4470021834016587320L;

	public static final String RESOURCE_KEY = "networkDevices";

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "networkClients")
	private NetworkClient client;

	/**
	 * Package-private, unlike the other fields; DeauthorizePeerJob finds the device by this field.
	 */
	@ObjectField(type = FieldType.TEXT, searchable = true)
	String publicKey;

	/**
	 * Read-only in forms. It holds a bare address with no prefix, and the driver appends /32, or
	 * /128 when the address contains a colon.
	 */
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	private String ipAddress;

	@ObjectField(type = FieldType.BOOL, readOnly = true)
	private boolean authorized = true;

	public NetworkClient getClient() {
		return client;
	}

	public void setClient(NetworkClient client) {
		this.client = client;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public void deauthorize() {
		authorized = false;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
