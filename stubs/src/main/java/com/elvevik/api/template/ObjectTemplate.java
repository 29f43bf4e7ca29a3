/*
 * Stand-in for the platform that loads these plug-ins: the template of an object type, read from
 * its @ObjectDefinition, @ObjectViews and @ObjectField annotations, or built by code (a temporary
 * template, with its fields set as FieldTemplates).
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The four-argument constructor fills the template from an annotated class and takes the bundle
 * from the definition, or the resource key where that is empty; the empty one leaves all this
 * unset for setters to fill. getFields turns the annotated fields into FieldTemplates once and
 * keeps them, unless setFields gave its own. getField searches only the annotated fields, so a
 * template built by code finds none there and throws.
 */
public class ObjectTemplate {

	private ObjectDefinition definition;
	private Class<?> type;
	private List<ObjectViewDefinition> views = List.of();
	private List<TemplateField> fields = List.of();
	private Collection<FieldTemplate> fieldTemplates;
	private String resourceKey;
	private String bundle;
	private String name;
	private String uuid;
	private String nameField;
	private String defaultColumn;
	private ObjectScope scope;
	private ObjectType objectType;
	private ObjectTemplateType templateType;
	private boolean creatable;
	private boolean updatable;
	private boolean deletable;
	private Date created;
	private Date lastModified;
	private Collection<String> aliases;
	private Collection<ObjectTemplate> childTemplates;

	public ObjectTemplate() {
	}

	public ObjectTemplate(ObjectDefinition definition, Class<?> type, List<ObjectViewDefinition> views,
			List<TemplateField> fields) {
		this.definition = definition;
		this.type = type;
		this.views = views;
		this.fields = fields;
		this.resourceKey = definition.resourceKey();
		this.bundle = definition.bundle().isEmpty() ? definition.resourceKey() : definition.bundle();
	}

	public ObjectDefinition definition() {
		return definition;
	}

	public Class<?> type() {
		return type;
	}

	public List<ObjectViewDefinition> views() {
		return views;
	}

	public List<TemplateField> fields() {
		return fields;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public String getBundle() {
		return bundle;
	}

	/**
	 * The key the objects are held under: the resource key.
	 */
	public String getCollectionKey() {
		return getResourceKey();
	}

	public String getName() {
		return name;
	}

	/**
	 * The fields set by code, or those of the annotated type.
	 */
	public Collection<FieldTemplate> getFields() {
		if (fieldTemplates == null) {
			var list = new ArrayList<FieldTemplate>();
			for (var f : fields) {
				var t = new FieldTemplate();
				t.setResourceKey(f.getName());
				t.setFormVariable(f.getName());
				t.setFieldType(f.options().type());
				t.setDefaultValue(f.options().defaultValue());
				t.setHidden(f.options().hidden());
				t.setReadOnly(f.options().readOnly());
				t.setSearchable(f.options().searchable());
				t.setValidators(f.validators().stream()
						.flatMap(v -> java.util.Arrays.stream(v.type()).map(type -> new FieldValidator(type, v.value(), bundle))).toList());
				list.add(t);
			}
			fieldTemplates = list;
		}
		return fieldTemplates;
	}

	public void setFields(Collection<FieldTemplate> fields) {
		this.fieldTemplates = fields;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public void setDefaultColumn(String defaultColumn) {
		this.defaultColumn = defaultColumn;
	}

	public void setScope(ObjectScope scope) {
		this.scope = scope;
	}

	public void setType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public void setTemplateType(ObjectTemplateType templateType) {
		this.templateType = templateType;
	}

	public void setCreatable(boolean creatable) {
		this.creatable = creatable;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setAliases(Collection<String> aliases) {
		this.aliases = aliases;
	}

	public void setChildTemplates(Collection<ObjectTemplate> childTemplates) {
		this.childTemplates = childTemplates;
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
	public record TemplateField(Field field, ObjectField options, List<Validator> validators) {

		public String getName() {
			return field.getName();
		}

		public String getResourceKey() {
			return field.getName();
		}

		public FieldType getFieldType() {
			return options.type();
		}

		public boolean isSearchable() {
			return options.searchable();
		}
	}
}
