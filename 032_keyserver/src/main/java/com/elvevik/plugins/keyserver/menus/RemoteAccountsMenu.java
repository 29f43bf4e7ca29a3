/*
 * Contributes a menu entry as a pf4j extension, with every getter returning a fixed value: the
 * translation key and bundle, the required read permission, the UI path, icon, parent and own
 * identifiers, and a weight.
 */
package com.elvevik.plugins.keyserver.menus;

import com.elvevik.api.permissions.PermissionUtils;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class RemoteAccountsMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "remoteAccounts.names";
	}

	@Override
	public String getBundle() {
		return "remoteAccounts";
	}

	@Override
	public Collection<String> getPermissions() {
		// Holds a single permission string built by PermissionUtils for the "remoteAccounts"
		// resource.
		return Arrays.asList(PermissionUtils.getReadPermission("remoteAccounts"));
	}

	@Override
	public String getPath() {
		return "/app/ui/search/remoteAccounts";
	}

	@Override
	public String getIcon() {
		return "fa-terminal";
	}

	@Override
	public String getParent() {
		return "1ae34d5c-c6cd-4f53-be7a-3c23898390f7";
	}

	@Override
	public String getUuid() {
		return "183d35d8-2fe2-43e9-ac62-e3b8911a276f";
	}

	@Override
	public Integer weight() {
		return 0;
	}

}
