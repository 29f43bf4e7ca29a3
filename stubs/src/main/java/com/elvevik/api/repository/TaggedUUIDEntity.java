/*
 * Stand-in for the platform that loads these plug-ins: a stored object with tags.
 */
package com.elvevik.api.repository;

import com.elvevik.api.template.ObjectField;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class TaggedUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(searchable = true, weight = 1000)
	private Collection<String> tags = new LinkedHashSet<>();

	public Collection<String> getTags() {
		return tags;
	}

	public void setTags(Collection<String> tags) {
		this.tags = tags;
	}
}
