/*
 * Stand-in for the platform that loads these plug-ins: the roles of the current tenant.
 */
package com.elvevik.api.role;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;

import org.springframework.stereotype.Service;

@Service
public class RoleService extends AbstractUUIDObjectServceImpl<Role> {

	private final Role everyone = new Role();

	public RoleService() {
		everyone.setUuid("everyone");
		everyone.setName("Everyone");
	}

	/**
	 * The role every user holds.
	 */
	public Role getEveryoneRole() {
		return everyone;
	}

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
