/*
 * Stand-in for the platform that loads these plug-ins: the names of an object type's permissions.
 */
package com.elvevik.api.permissions;

public class PermissionUtils {

	public static String getReadPermission(String resourceKey) {
		return resourceKey + ".read";
	}

	public static String getReadWritePermission(String resourceKey) {
		return resourceKey + ".update";
	}
}
