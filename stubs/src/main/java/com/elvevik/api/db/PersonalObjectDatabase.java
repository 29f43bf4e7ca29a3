/*
 * Stand-in for the platform that loads these plug-ins: the objects of the current tenant that each
 * belong to one user (PersonalNamedUUIDEntity).
 */
package com.elvevik.api.db;

import com.elvevik.api.user.User;

import java.util.Collection;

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

	/**
	 * The first object of any user that meets the conditions.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none does
	 */
	T getObject(Class<T> clazz, SearchField... fields);

	Collection<T> getPersonalObjects(Class<T> clazz, User owner, SearchField... fields);

	Collection<T> allPersonalObjects(Class<T> clazz, User owner, SearchField... fields);

	/**
	 * The distinct values (as text) of the column among the objects of every user that meet the
	 * conditions.
	 */
	Collection<String> distinctValues(Class<T> clazz, String column, SearchField... fields);

	/**
	 * Of the objects that meet the conditions, grouped by the value of the column, the size of the
	 * smallest group (0 where there is none).
	 */
	long minGroupCount(Class<T> clazz, String column, SearchField... fields);

	long getPersonalObjectCount(Class<T> clazz, User owner, SearchField... fields);

	/**
	 * The objects of every user that meet the conditions.
	 */
	Iterable<T> allObjects(Class<T> clazz, SearchField... fields);

	void saveOrUpdate(T object);

	/**
	 * Stores the object as the user's.
	 */
	void saveOrUpdate(T object, User owner);

	void delete(T object);

	void deletePersonalObject(T object);
}
