/*
 * Stand-in for the platform that loads these plug-ins: objects kept by the system tenant alone,
 * whatever tenant asks.
 */
package com.elvevik.api.db;

import java.util.Collection;

public interface SystemOnlyObjectDatabase<T> {

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is no such object
	 */
	T get(String uuid, Class<T> clazz);

	T get(Class<T> clazz, SearchField... fields);

	Iterable<T> list(Class<T> clazz, SearchField... fields);

	Collection<T> searchObjects(Class<T> clazz, SearchField... fields);

	long count(Class<T> clazz, SearchField... fields);

	void saveOrUpdate(T object);

	void delete(T object);
}
