/*
 * Stand-in for the platform that loads these plug-ins: an entry of the application menu.
 */
package com.elvevik.api.ui.menu;

import java.util.Collection;
import java.util.List;

public interface ApplicationMenu {

	String getUuid();

	String getBundle();

	String getI18n();

	String getPath();

	String getIcon();

	/**
	 * The UUID of the entry this one is nested under, or null at the top.
	 */
	default String getParent() {
		return null;
	}

	/**
	 * The icon set of the icon (e.g. fa-solid), or null for the default.
	 */
	default String getIconGroup() {
		return null;
	}

	default Collection<String> getPermissions() {
		return List.of();
	}

	default Integer weight() {
		return 0;
	}

	default boolean isEnabled() {
		return true;
	}

	default boolean isVisible() {
		return true;
	}
}
