/*
 * Stand-in for the platform that loads these plug-ins: a stored object with a name.
 */
package com.elvevik.api.repository;

import com.elvevik.api.template.ObjectField;

public abstract class NamedUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(searchable = true, weight = -100)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
