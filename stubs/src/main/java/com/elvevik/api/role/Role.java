/*
 * Stand-in for the platform that loads these plug-ins: a role, a group of users that policies and
 * permissions name.
 */
package com.elvevik.api.role;

import com.elvevik.api.repository.AbstractUUIDEntity;

public class Role extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
