/*
 * Creates a new tenant's space allocation from the shared configuration and fetches it again by
 * tenant.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpaceAllocationServiceImpl implements SpaceAllocationService, TenantAware {

	@Autowired
	private SystemSingletonObjectDatabase<SpacesConfiguration> spacesConfig;
	
	@Autowired
	private SystemOnlyObjectDatabase<SpaceAllocation> spacesDatabase;
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// Only a freshly created schema gets a record, so re-initialising an existing tenant here
		// adds no second allocation.
		if(newSchema) {
			SpacesConfiguration cfg = spacesConfig.getObject(SpacesConfiguration.class);
			SpaceAllocation alloc = new SpaceAllocation();
			alloc.setTenant(tenant);
			// The starting size is the singleton's tenantDefault, which defaults to "250GB".
			alloc.setTotalSpace(cfg.getTenantDefault());
			spacesDatabase.saveOrUpdate(alloc);
		}
		
	}

	@Override
	public SpaceAllocation getSpaceForTenant(Tenant tenant) {
		// Matches on the tenant's UUID through the reference path rather than on the tenant object
		// itself.
		return spacesDatabase.get(SpaceAllocation.class, SearchField.eq("tenant.uuid", tenant.getUuid()));
	}

}
