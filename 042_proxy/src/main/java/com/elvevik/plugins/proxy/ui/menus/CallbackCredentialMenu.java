/*
 * Adds an application menu entry that opens the callback credential search page. Only users
 * holding callbackCredential.read can see it. It is placed under the parent entry whose identifier
 * getParent returns.
 */
package com.elvevik.plugins.proxy.ui.menus;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class CallbackCredentialMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "callbackCredential.names";
	}

	@Override
	public String getBundle() {
		return "callbackCredential";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/callbackCredential";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("callbackCredential.read");
	}

	@Override
	public String getIcon() {
		return "fa-passport";
	}

	@Override
	public String getParent() {
		// Refers to another menu entry by the same kind of identifier that getUuid returns for
		// this one.
		return "1ec79cb8-fc68-465c-b447-c6eca31ea2e8";
	}

	@Override
	public String getUuid() {
		return "bebb79d5-9ce6-4e45-b6f5-98e150a7b37f";
	}

	@Override
	public Integer weight() {
		return 9999;
	}
}
