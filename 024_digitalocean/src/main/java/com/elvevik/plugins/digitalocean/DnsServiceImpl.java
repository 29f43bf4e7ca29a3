/*
 * Spring service that takes part in tenant initialization; the hook returns at once for the system
 * tenant and has no other steps.
 */
package com.elvevik.plugins.digitalocean;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;

import org.springframework.stereotype.Service;

@Service
public class DnsServiceImpl implements DnsService, TenantAware {

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		if(tenant.isSystem()) {
			return;
		}

	}
}
