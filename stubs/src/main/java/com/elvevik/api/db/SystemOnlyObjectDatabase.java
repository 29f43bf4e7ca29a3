/*
 * Stand-in for the platform that loads these plug-ins: objects held in the system tenant, whatever
 * tenant asks.
 */
package com.elvevik.api.db;

import java.util.Collection;

public interface SystemOnlyObjectDatabase<T> {

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is no such object
	 */
	T get(String uuid, Class<T> clazz);

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none meets the conditions
	 */
	T get(Class<T> clazz, SearchField... fields);

	Iterable<T> list(Class<T> clazz, SearchField... fields);

	Collection<T> searchObjects(Class<T> clazz, SearchField... fields);

	void saveOrUpdate(T object);

	void delete(T object);
}
