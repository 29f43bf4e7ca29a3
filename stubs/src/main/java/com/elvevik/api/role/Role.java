/*
 * Stand-in for the platform that loads these plug-ins: a role, which may take in all users of the
 * given user templates.
 */
package com.elvevik.api.role;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Collection;

import java.util.Collection;
import java.util.LinkedHashSet;

@ObjectDefinition(resourceKey = "roles")
public class Role extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField
	private String name;
	private Collection<User> users = new ArrayList<>();

	@ObjectField(type = com.elvevik.api.template.FieldType.BOOL)
	private boolean system;

	@ObjectField(type = com.elvevik.api.template.FieldType.BOOL)
	private boolean allUsers;

	@ObjectField
	private Collection<String> userTemplates = new LinkedHashSet<>();

	@ObjectField
	private Collection<String> permissions = new LinkedHashSet<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isAllUsers() {
		return allUsers;
	}

	public void setAllUsers(boolean allUsers) {
		this.allUsers = allUsers;
	}

	public Collection<String> getUserTemplates() {
		return userTemplates;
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

	/**
	 * The permissions the role gives its users.
	 */
	public Collection<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Collection<String> permissions) {
		this.permissions = new LinkedHashSet<>(permissions);
	}
}
