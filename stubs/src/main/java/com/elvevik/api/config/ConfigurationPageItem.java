/*
 * Stand-in for the platform that loads these plug-ins: an entry of the settings menu (a settings
 * page of a resource key).
 */
package com.elvevik.api.config;

import java.util.Collection;

public interface ConfigurationPageItem {

	String getResourceKey();

	String getBundle();

	String getPath();

	Collection<String> getPermissions();

	String getIcon();

	String getIconGroup();

	/**
	 * Shown in the system tenant's settings only.
	 */
	boolean isSystem();

	Integer weight();
}
