/*
 * Stand-in for the platform that loads these plug-ins: an object was updated (or is about to be);
 * the event also holds the object as stored before.
 */
package com.elvevik.api.events;

public class ObjectUpdateEvent<T> extends ObjectEvent<T> {

	private static final long serialVersionUID = 1L;

	private final transient T previous;

	public ObjectUpdateEvent(T object, T previous) {
		this(object, previous, Type.UPDATED);
	}

	/**
	 * An event of that type (UPDATING: the object about to be stored).
	 */
	public ObjectUpdateEvent(T object, T previous, Type type) {
		super(object, type);
		this.previous = previous;
	}

	/**
	 * The object as stored before the update (null where it is not known).
	 */
	public T getPrevious() {
		return previous;
	}
}
