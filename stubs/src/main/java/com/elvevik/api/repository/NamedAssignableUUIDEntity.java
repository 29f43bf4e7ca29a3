/*
 * Stand-in for the platform that loads these plug-ins: a named object assigned to users and roles.
 */
package com.elvevik.api.repository;

import com.elvevik.api.role.Role;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Collection;

public abstract class NamedAssignableUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	private Collection<User> users = new ArrayList<>();

	private Collection<Role> roles = new ArrayList<>();

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	public Collection<Role> getRoles() {
		return roles;
	}

	public void setRoles(Collection<Role> roles) {
		this.roles = roles;
	}
}
