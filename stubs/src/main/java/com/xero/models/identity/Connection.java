/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): a tenant (organisation) the access
 * token may reach.
 */
package com.xero.models.identity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Connection {

	private UUID tenantId;

	public UUID getTenantId() {
		return tenantId;
	}

	public void setTenantId(UUID tenantId) {
		this.tenantId = tenantId;
	}
}
