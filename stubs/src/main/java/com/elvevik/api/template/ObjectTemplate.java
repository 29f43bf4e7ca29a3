/*
 * Stand-in for the platform that loads these plug-ins: the template of an object type, read from
 * its @ObjectDefinition, @ObjectViews and @ObjectField annotations.
 */
package com.elvevik.api.template;

import java.lang.reflect.Field;
import java.util.List;

public record ObjectTemplate(ObjectDefinition definition, Class<?> type, List<ObjectViewDefinition> views,
		List<TemplateField> fields) {

	public String getResourceKey() {
		return definition.resourceKey();
	}

	/**
	 * The bundle of the definition, else the one named after the resource key.
	 */
	public String getBundle() {
		return definition.bundle().isEmpty() ? definition.resourceKey() : definition.bundle();
	}

	public List<TemplateField> getFields() {
		return fields;
	}

	/**
	 * @throws IllegalArgumentException where the type has no such field
	 */
	public TemplateField getField(String name) {
		return fields.stream().filter(f -> f.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No field " + name + " in " + getResourceKey()));
	}

	/**
	 * A field of the type with its @ObjectField and its checks, in ascending weight.
	 */
	public record TemplateField(Field field, ObjectField options, List<Validator> validators) implements FieldTemplate {

		public String getName() {
			return field.getName();
		}

		@Override
		public String getResourceKey() {
			return field.getName();
		}

		@Override
		public FieldType getFieldType() {
			return options.type();
		}

		@Override
		public boolean isSearchable() {
			return options.searchable();
		}
	}
}
