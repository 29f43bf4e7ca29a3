/*
 * Stand-in for the platform that loads these plug-ins: a role, a group of users that policies and
 * permissions name.
 */
package com.elvevik.api.role;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Collection;

public class Role extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String name;
	private Collection<User> users = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The users given the role.
	 */
	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}
}
