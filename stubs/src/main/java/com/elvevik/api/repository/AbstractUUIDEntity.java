/*
 * Stand-in for the platform that loads these plug-ins: a stored object that also records when it
 * was first saved.
 */
package com.elvevik.api.repository;

import java.util.Date;

public abstract class AbstractUUIDEntity extends UUIDEntity {

	private static final long serialVersionUID = 1L;

	private Date created;

	private Date lastModified;

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
