/*
 * Attaches to any menu whose class simple name is exactly AuthorizedKeysMenu, and returns false
 * from isVisible for that menu.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.api.ui.menu.ApplicationMenuExtender;

import org.pf4j.Extension;

@Extension
public class SecureNodeMenuExtender implements ApplicationMenuExtender {

	@Override
	public boolean isExtending(ApplicationMenu menu) {
		return menu.getClass().getSimpleName().equals("AuthorizedKeysMenu");
	}

	@Override
	public boolean isVisible(ApplicationMenu menu) {
		return false;
	}

}
