/*
 * Stand-in for the platform that loads these plug-ins: the roles of the current tenant.
 */
package com.elvevik.api.role;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;

import org.springframework.stereotype.Service;

@Service
public class RoleService extends AbstractUUIDObjectServceImpl<Role> {

	@Override
	protected Class<Role> getResourceClass() {
		return Role.class;
	}

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where the tenant has no such role
	 */
	public Role getRoleByUUID(String uuid) {
		return getObjectByUUID(uuid);
	}
}
