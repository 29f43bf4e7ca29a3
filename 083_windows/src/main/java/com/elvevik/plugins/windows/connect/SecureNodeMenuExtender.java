/*
 * Plugin extension that hides a menu: it claims the authorized keys menu and reports it as not
 * visible.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.api.ui.menu.ApplicationMenuExtender;

import org.pf4j.Extension;

/**
 * Hides the authorized keys menu.
 */
@Extension
public class SecureNodeMenuExtender implements ApplicationMenuExtender {

	@Override
	public boolean isExtending(ApplicationMenu menu) {
		// Matches on the simple class name only, so a class of that name in any package is
		// matched.
		return menu.getClass().getSimpleName().equals("AuthorizedKeysMenu");
	}

	@Override
	public boolean isVisible(ApplicationMenu menu) {
		return false;
	}
}
