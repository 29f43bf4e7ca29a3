/*
 * Stand-in for the platform that loads these plug-ins: a reference to an object by its UUID, with
 * the name it is shown by.
 */
package com.elvevik.api.repository;

import java.io.Serializable;

public class UUIDReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String name;

	public UUIDReference() {
	}

	public UUIDReference(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	/**
	 * A reference to the object, by its UUID and name.
	 */
	public UUIDReference(NamedDocument object) {
		this(object instanceof UUIDEntity e ? e.getUuid() : ((UUIDDocument) object).getUuid(), object.getName());
	}

	public UUIDReference(UUIDReference other) {
		this(other.getUuid(), other.getName());
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
