/*
 * Stand-in for the platform that loads these plug-ins: helpers for lists of objects with UUIDs.
 */
package com.elvevik.utils;

import java.util.Collection;
import java.util.List;

import com.elvevik.api.repository.UUIDEntity;

public class UUIDObjectUtils {

	public static List<String> getUUIDs(Collection<? extends UUIDEntity> objects) {
		return objects.stream().map(UUIDEntity::getUuid).toList();
	}
}
