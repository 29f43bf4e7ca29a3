/*
 * Stand-in for the platform that loads these plug-ins: a stored object that belongs to one user,
 * known also by the owner's UUID.
 */
package com.elvevik.api.repository;

import com.elvevik.api.user.User;

public abstract class PersonalUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private User owner;
	private String ownerUUID;

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
		this.ownerUUID = owner == null ? null : owner.getUuid();
	}

	public String getOwnerUUID() {
		return ownerUUID;
	}

	public void setOwnerUUID(String ownerUUID) {
		this.ownerUUID = ownerUUID;
	}
}
