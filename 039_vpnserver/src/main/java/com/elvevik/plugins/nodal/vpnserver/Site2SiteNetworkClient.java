/*
 * Stored object for a site joined to a network, holding a text field reserveAddress. The same
 * resource key names its object definition and is returned by getResourceKey, and event templates
 * are generated for it.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A site joined to the network, holding the address reserved for it in the pool.
 */
@ObjectDefinition(resourceKey = Site2SiteNetworkClient.RESOURCE_KEY)
@GenerateEventTemplates
public class Site2SiteNetworkClient extends NetworkClient {

	private static final long serialVersionUID = -6915400271153372301L;

	public static final String RESOURCE_KEY = "site2SiteClients";

	@ObjectField(type = FieldType.TEXT)
	private String reserveAddress;

	public String getReserveAddress() {
		return reserveAddress;
	}

	public void setReserveAddress(String reserveAddress) {
		this.reserveAddress = reserveAddress;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
