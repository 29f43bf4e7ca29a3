/*
 * Registers, as a pf4j extension, a system configuration page item for spaces configuration,
 * returning fixed values for its resource key, bundle, route, icon, weight and required
 * permission.
 */
package com.elvevik.plugins.sfx.storage.spaces.ui;

import com.elvevik.api.config.ConfigurationPageItem;
import com.elvevik.api.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class SpacesConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "spacesConfiguration";
	}

	@Override
	public String getBundle() {
		return "spacesConfiguration";
	}

	@Override
	public String getPath() {
		return "/app/ui/config/spacesConfiguration";
	}
	
	@Override
	public Collection<String> getPermissions() {
		// The read permission is built by PermissionUtils from the same key used as resource key
		// and bundle, so the three stay matched only if they are changed together.
		return Arrays.asList(PermissionUtils.getReadPermission("spacesConfiguration"));
	}
	
	@Override
	public String getIcon() {
		return "fa-cabinet-filing";
	}
	
	@Override
	public Integer weight() {
		return 9999;
	}

	@Override
	public boolean isSystem() {
		return true;
	}
}
