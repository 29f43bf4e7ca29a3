/*
 * Stand-in for the platform that loads these plug-ins: one field of an object template: its key,
 * the form variable it is posted as, its kind, default and checks.
 */
package com.elvevik.api.template;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A plain holder of one field's settings with no checks of its own: each setter stores what it is
 * given as it is, and the validators start as an empty immutable list, so callers must set a new
 * collection rather than add to it.
 */
public class FieldTemplate {

	private String uuid;
	private String resourceKey;
	private String formVariable;
	private FieldType fieldType;
	private String defaultValue;
	private boolean hidden;
	private boolean readOnly;
	private boolean collection;
	private boolean searchable;
	private boolean system;
	private boolean textIndex;
	private boolean unique;
	private String meta;
	private String parentField;
	private String parentKey;
	private Date created;
	private Date lastModified;
	private Collection<FieldValidator> validators = List.of();
	private Collection<String> viewPermissions;
	private Collection<String> views;

	public String getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	public String getFormVariable() {
		return formVariable;
	}

	public void setFormVariable(String formVariable) {
		this.formVariable = formVariable;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Collection<FieldValidator> getValidators() {
		return validators;
	}

	public void setValidators(Collection<FieldValidator> validators) {
		this.validators = validators;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setTextIndex(boolean textIndex) {
		this.textIndex = textIndex;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public void setParentField(String parentField) {
		this.parentField = parentField;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setViewPermissions(Collection<String> viewPermissions) {
		this.viewPermissions = viewPermissions;
	}

	public void setViews(Collection<String> views) {
		this.views = views;
	}
}
