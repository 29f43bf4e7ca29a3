/*
 * Stand-in for the platform that loads these plug-ins: decides, for the menus it extends, whether
 * they are shown.
 */
package com.elvevik.api.ui.menu;

public interface ApplicationMenuExtender {

	boolean isExtending(ApplicationMenu menu);

	boolean isVisible(ApplicationMenu menu);
}
