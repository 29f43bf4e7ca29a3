/*
 * Stand-in for the platform that loads these plug-ins: an object was created, updated or deleted,
 * or is about to be updated (the object as stored before). Its key is
 * "<resource key of the object>.<created|updating|updated|deleted>".
 */
package com.elvevik.api.events;

import com.elvevik.api.repository.UUIDEntity;

import org.apache.commons.lang3.StringUtils;

public class ObjectEvent<T> extends SystemEvent {

	private static final long serialVersionUID = 1L;

	public enum Type {
		CREATING, CREATED, UPDATING, UPDATED, DELETED
	}

	private final transient T object;
	private final Type type;

	/**
	 * An event of its own resource key about an object the subclass holds (getObject).
	 */
	protected ObjectEvent(String resourceKey, String eventGroup) {
		super(resourceKey, eventGroup);
		this.object = null;
		this.type = null;
	}

	public ObjectEvent(T object, Type type) {
		super(resourceKeyOf(object) + "." + type.name().toLowerCase());
		this.object = object;
		this.type = type;
		setEventGroup(resourceKeyOf(object));
	}

	private static String resourceKeyOf(Object object) {
		return object instanceof UUIDEntity e ? e.getResourceKey()
				: StringUtils.uncapitalize(object.getClass().getSimpleName());
	}

	public T getObject() {
		return object;
	}

	public Type getType() {
		return type;
	}
}
