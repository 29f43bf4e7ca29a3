/*
 * Stand-in for the platform that loads these plug-ins: an object was updated, with the object as
 * stored before.
 */
package com.elvevik.api.events;

public class ObjectUpdateEvent<T> extends ObjectEvent<T> {

	private static final long serialVersionUID = 1L;

	private transient T previous;

	public ObjectUpdateEvent(T previous, T object) {
		super(object, Type.UPDATED);
		this.previous = previous;
	}

	public T getPrevious() {
		return previous;
	}
}
