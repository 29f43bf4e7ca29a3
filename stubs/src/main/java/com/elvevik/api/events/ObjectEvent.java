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
		CREATING, CREATED, UPDATING, UPDATED, DELETING, DELETED
	}

	private transient T object;
	private transient T previous;
	private final Type type;
	private String name;

	public ObjectEvent() {
		this(null, (String) null);
	}

	/**
	 * An event of its own key about an object set later (no CREATED, UPDATED... type).
	 */
	public ObjectEvent(String resourceKey, String eventGroup) {
		super(resourceKey);
		this.type = null;
		setEventGroup(eventGroup);
	}

	/**
	 * The failure of what the event tells of.
	 */
	public ObjectEvent(String resourceKey, String eventGroup, Throwable e) {
		super(resourceKey, EventState.FAILURE);
		this.type = null;
		setEventGroup(eventGroup);
		setEventDescription(e.getMessage());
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

	public void setObject(T object) {
		this.object = object;
	}

	/**
	 * The object as stored before an update (null where not known).
	 */
	public T getPrevious() {
		return previous;
	}

	public void setPrevious(T previous) {
		this.previous = previous;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The name of what the event tells of.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
