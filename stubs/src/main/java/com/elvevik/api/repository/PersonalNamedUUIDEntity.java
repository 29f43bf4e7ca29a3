/*
 * Stand-in for the platform that loads these plug-ins: a named object that belongs to one user.
 */
package com.elvevik.api.repository;

import com.elvevik.api.user.User;

public abstract class PersonalNamedUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	private User owner;

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}
}
