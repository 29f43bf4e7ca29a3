/*
 * Stand-in for the platform that loads these plug-ins: the one object of a type held by the system
 * tenant, whatever tenant asks.
 */
package com.elvevik.api.db;

public interface SystemSingletonObjectDatabase<T> {

	/**
	 * What was saved, else a new object with its field defaults.
	 */
	T getObject(Class<T> clazz);

	void saveObject(T object);
}
