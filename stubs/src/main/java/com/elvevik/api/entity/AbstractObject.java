/*
 * Stand-in for the platform that loads these plug-ins: an object as a document: its resource key,
 * UUID and field values by field key; an embedded object is a child document.
 */
package com.elvevik.api.entity;

import com.elvevik.api.template.FieldTemplate;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String resourceKey;
	private String uuid;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public AbstractObject(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	/**
	 * An object of no type, of the given field values.
	 */
	public AbstractObject(Map<String, Object> values) {
		this((String) null);
		this.values.putAll(values);
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public Object getValue(FieldTemplate field) {
		return values.get(field.getResourceKey());
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public void setValue(FieldTemplate field, Object value) {
		values.put(field.getResourceKey(), value);
	}

	/**
	 * The embedded object of that field, or null.
	 */
	public AbstractObject getChild(FieldTemplate field) {
		return values.get(field.getResourceKey()) instanceof AbstractObject child ? child : null;
	}

	public AbstractObject getChild(String key) {
		return values.get(key) instanceof AbstractObject child ? child : null;
	}

	/**
	 * The documents of a collection field (empty where it is unset). A stored file's document holds
	 * its file name as "name".
	 */
	public Collection<AbstractObject> getObjectCollection(String key) {
		if (!(values.get(key) instanceof Collection<?> elements)) {
			return List.of();
		}
		return elements.stream().map(e -> {
			if (e instanceof AbstractObject document) {
				return document;
			}
			if (e instanceof com.elvevik.api.files.FileAttachment file) {
				var document = new AbstractObject("fileAttachment");
				document.setUuid(file.getUuid());
				document.setValue("name", file.getFilename());
				return document;
			}
			return com.elvevik.api.app.App.bean(ObjectService.class).toAbstractObject(e);
		}).toList();
	}

	Map<String, Object> values() {
		return values;
	}
}
