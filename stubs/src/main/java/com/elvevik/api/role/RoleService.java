/*
 * Stand-in for the platform that loads these plug-ins: the roles. The stand-in has the one role
 * every user holds.
 */
package com.elvevik.api.role;

import org.springframework.stereotype.Service;

@Service
public class RoleService {

	private final Role everyone = new Role();

	public RoleService() {
		everyone.setUuid("everyone");
		everyone.setName("Everyone");
	}

	public Role getEveryoneRole() {
		return everyone;
	}
}
