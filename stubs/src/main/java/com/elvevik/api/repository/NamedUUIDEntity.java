/*
 * Stand-in for the platform that loads these plug-ins: a stored object with a name, which may be
 * marked as made by the system.
 */
package com.elvevik.api.repository;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

public abstract class NamedUUIDEntity extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT, weight = -1000, searchable = true)
	private String name;

	private boolean system;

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
}
