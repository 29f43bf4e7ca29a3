/*
 * Stand-in for the platform that loads these plug-ins: checks on objects.
 */
package com.elvevik.utils;

import com.elvevik.api.repository.UUIDEntity;

import java.util.Collection;

public class ObjectUtils {

	/**
	 * The object as the class, or IllegalStateException where it is null or of another class.
	 */
	public static <T> T assertObject(Object object, Class<T> clazz) {
		if (!clazz.isInstance(object)) {
			throw new IllegalStateException("Expected a " + clazz.getName() + " but got "
					+ (object == null ? "nothing" : object.getClass().getName()));
		}
		return clazz.cast(object);
	}

	public static Collection<String> entityToUUIDCollection(Collection<? extends UUIDEntity> entities) {
		return entities.stream().map(UUIDEntity::getUuid).toList();
	}
}
