/*
 * Stand-in for the platform that loads these plug-ins: the objects of the current tenant that each
 * belong to one user (PersonalNamedUUIDEntity).
 */
package com.elvevik.api.db;

import com.elvevik.api.user.User;

public interface PersonalObjectDatabase<T> {

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is no such object
	 */
	T getObjectByUUID(Class<T> clazz, String uuid);

	/**
	 * The first of the user's objects that meets the conditions.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none does
	 */
	T getPersonalObject(Class<T> clazz, User owner, SearchField... fields);

	Iterable<T> getPersonalObjects(Class<T> clazz, User owner, SearchField... fields);

	long getPersonalObjectCount(Class<T> clazz, User owner, SearchField... fields);

	/**
	 * The objects of every user that meet the conditions.
	 */
	Iterable<T> allObjects(Class<T> clazz, SearchField... fields);

	void saveOrUpdate(T object);

	void delete(T object);
}
