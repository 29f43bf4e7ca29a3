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
	private boolean system;
	private boolean allUsers;
	private Collection<String> userTemplates = new ArrayList<>();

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

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * Whether every user (of the user templates, where it names any) holds the role.
	 */
	public boolean isAllUsers() {
		return allUsers;
	}

	public void setAllUsers(boolean allUsers) {
		this.allUsers = allUsers;
	}

	/**
	 * The resource keys of the user types an all-users role covers.
	 */
	public Collection<String> getUserTemplates() {
		return userTemplates;
	}
}
