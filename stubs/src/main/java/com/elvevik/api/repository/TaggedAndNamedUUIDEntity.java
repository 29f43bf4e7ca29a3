/*
 * Stand-in for the platform that loads these plug-ins: a stored object with a name and tags.
 */
package com.elvevik.api.repository;

import com.elvevik.api.template.ObjectField;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class TaggedAndNamedUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(searchable = true, weight = -99)
	private Collection<String> tags = new LinkedHashSet<>();

	public Collection<String> getTags() {
		return tags;
	}

	public void setTags(Collection<String> tags) {
		this.tags = tags;
	}
}
