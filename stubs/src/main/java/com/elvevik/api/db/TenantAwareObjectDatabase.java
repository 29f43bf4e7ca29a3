/*
 * Stand-in for the platform that loads these plug-ins: the objects of the current tenant.
 */
package com.elvevik.api.db;

import java.util.Collection;

public interface TenantAwareObjectDatabase<T> {

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is no such object
	 */
	T get(String uuid, Class<T> clazz);

	/**
	 * The first object that meets the conditions.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none does
	 */
	T get(Class<T> clazz, SearchField... fields);

	Iterable<T> list(Class<T> clazz, SearchField... fields);

	Collection<T> searchObjects(Class<T> clazz, SearchField... fields);

	long count(Class<T> clazz, SearchField... fields);

	/**
	 * Stores the object, giving it a UUID (and its created date) when first saved.
	 */
	void saveOrUpdate(T object);

	void delete(T object);
}
