/*
 * Registers, as a pf4j extension, a menu entry leading to the space allocation search page. Its
 * message keys, route, icon, required permission, parent identifier, own identifier and weight are
 * all fixed values.
 */
package com.elvevik.plugins.sfx.storage.spaces.ui;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class SpaceAllocationMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "spaceAllocation.names";
	}

	@Override
	public String getBundle() {
		return "spaceAllocation";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/spaceAllocation";
	}

	@Override
	public Collection<String> getPermissions() {
		// Only the single permission tenant.read is required; Arrays.asList gives a fixed-size
		// list, so callers cannot add to it.
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-cloud";
	}

	@Override
	public String getParent() {
		return "7dc19db3-0547-451f-8f7b-cf5c3e147c97";
	}

	@Override
	public String getUuid() {
		return "19917b12-9792-4004-9e5b-7dbd00ebcc22";
	}

	@Override
	public Integer weight() {
		return 999999;
	}
}
