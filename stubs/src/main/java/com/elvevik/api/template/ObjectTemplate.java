/*
 * Stand-in for the platform that loads these plug-ins: the template of an object type, read from
 * its @ObjectDefinition, @ObjectViews and @ObjectField annotations.
 */
package com.elvevik.api.template;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

public record ObjectTemplate(ObjectDefinition definition, Class<?> type, List<ObjectViewDefinition> views,
		List<TemplateField> fields) {

	public String getResourceKey() {
		return definition.resourceKey();
	}

	/**
	 * The key the objects are held under: the resource key.
	 */
	public String getCollectionKey() {
		return definition.resourceKey();
	}

	public String getBundle() {
		return StringUtils.defaultIfBlank(definition.bundle(), definition.resourceKey());
	}

	/**
	 * A field of the type with its @ObjectField and its checks, in ascending weight.
	 */
	public record TemplateField(Field field, ObjectField options, List<Validator> validators) {

		public String getName() {
			return field.getName();
		}
	}
}
