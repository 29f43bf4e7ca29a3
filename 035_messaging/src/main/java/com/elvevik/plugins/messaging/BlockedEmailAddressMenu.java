/*
 * Adds an application menu entry that opens the search page for blocked email addresses. Its label
 * bundle, path and required permission all come from BlockedEmailAddress.RESOURCE_KEY.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.permissions.PermissionUtils;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class BlockedEmailAddressMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return BlockedEmailAddress.RESOURCE_KEY + ".names";
	}

	@Override
	public String getBundle() {
		return BlockedEmailAddress.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/search/" + BlockedEmailAddress.RESOURCE_KEY;
	}

	@Override
	public Collection<String> getPermissions() {
		// The only permission listed is read access on that same resource key.
		return Arrays.asList(PermissionUtils.getReadPermission(BlockedEmailAddress.RESOURCE_KEY));
	}

	@Override
	public String getIcon() {
		return "fa-envelope-open";
	}

	@Override
	public String getParent() {
		return "1ec79cb8-fc68-465c-b447-c6eca31ea2e8";
	}

	@Override
	public String getUuid() {
		return "3ccbd11e-37fd-47e1-9447-3449c1fdf82f";
	}

	@Override
	public Integer weight() {
		return 2000;
	}

}
