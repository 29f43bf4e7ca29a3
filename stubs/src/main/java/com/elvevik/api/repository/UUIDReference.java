/*
 * Stand-in for the platform that loads these plug-ins: a reference to a stored object by its UUID.
 */
package com.elvevik.api.repository;

import java.io.Serializable;

public class UUIDReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	public UUIDReference() {
	}

	public UUIDReference(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
