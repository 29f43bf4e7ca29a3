/*
 * Stand-in for the platform that loads these plug-ins: the base of stored objects, each known by
 * its UUID (given when first saved) and its resource key (from @ObjectDefinition). Two objects of
 * one class with one UUID are equal (reads give copies, as from a database).
 */
package com.elvevik.api.repository;

import com.elvevik.api.template.ObjectDefinition;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public abstract class UUIDEntity implements Serializable, UUIDDocument {

	private static final long serialVersionUID = 1L;

	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The resource key of the nearest @ObjectDefinition up the class tree, else the class name.
	 */
	public String getResourceKey() {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			var def = c.getAnnotation(ObjectDefinition.class);
			if (def != null) {
				return def.resourceKey();
			}
		}
		return StringUtils.uncapitalize(getClass().getSimpleName());
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj != null && obj.getClass() == getClass() && uuid != null && uuid.equals(((UUIDEntity) obj).uuid);
	}

	@Override
	public int hashCode() {
		return uuid == null ? System.identityHashCode(this) : uuid.hashCode();
	}
}
