/*
 * Stand-in for the platform that loads these plug-ins: an entry of the settings pages, naming the
 * settings object it edits and where.
 */
package com.elvevik.api.config;

import java.util.Collection;

public interface ConfigurationPageItem {

	String getResourceKey();

	String getBundle();

	String getPath();

	Collection<String> getPermissions();

	String getIcon();

	default String getIconGroup() {
		return "fa-solid";
	}

	Integer weight();

	default boolean isSystem() {
		return false;
	}
}
