/*
 * Stand-in for the platform that loads these plug-ins: a service over the objects of one type in
 * the current tenant; the objects API goes through it where @ObjectServiceBean names it.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;

public interface AbstractUUIDObjectService<T> {

	long countTable(SearchField... fields);

	Iterable<T> allObjects();

	/**
	 * The objects that meet the conditions.
	 */
	default Iterable<T> allObjects(SearchField... fields) {
		return collection(fields);
	}

	/**
	 * @throws ObjectNotFoundException where there is no such object
	 */
	T getObjectByUUID(String uuid);

	/**
	 * @return the object's UUID
	 */
	String saveOrUpdate(T object);

	void deleteObject(T object);

	/**
	 * Saves the object unless one with its UUID is stored.
	 */
	void createIfNotExisting(T object);

	java.util.Collection<T> collection(SearchField... fields);

	java.util.stream.Stream<T> streamAll(SearchField... fields);
}
