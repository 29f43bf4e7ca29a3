/*
 * Stand-in for the platform that loads these plug-ins: the objects of the current tenant assigned to
 * a user, directly or through a role.
 */
package com.elvevik.api.db;

import com.elvevik.api.user.User;

public interface AssignableObjectDatabase<T> {

	Iterable<T> getAssignedObjects(Class<T> clazz, User principal);

	/**
	 * The objects assigned to the user that meet the conditions, in the order of the column.
	 */
	Iterable<T> getAssignedObjectsA(Class<T> clazz, User principal, com.elvevik.api.template.SortOrder order,
			String column, SearchField... fields);

	/**
	 * The first object that meets the conditions.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none does
	 */
	T getObject(Class<T> clazz, SearchField... fields);
}
