/*
 * Stand-in for the platform that loads these plug-ins: the one object of a type held by the current
 * tenant (the system tenant for a definition marked system).
 */
package com.elvevik.api.db;

public interface SingletonObjectDatabase<T> {

	/**
	 * What was saved, else a new object with its field defaults.
	 */
	T getObject(Class<T> clazz);

	void saveObject(T object);
}
