/*
 * Looks up the space allocation record belonging to a given tenant.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.tenant.Tenant;

public interface SpaceAllocationService {

	SpaceAllocation getSpaceForTenant(Tenant currentTenant);

}
