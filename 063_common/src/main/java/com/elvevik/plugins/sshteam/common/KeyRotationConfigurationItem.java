/*
 * Adds a key rotation entry to the configuration page. The entry points at the keyRotation UI path
 * and uses the fa-clock-rotate-left icon.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.config.ConfigurationPageItem;
import com.elvevik.api.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class KeyRotationConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "keyRotation";
	}

	@Override
	public String getBundle() {
		return "keyRotation";
	}

	@Override
	public String getPath() {
		return "/app/ui/config/keyRotation";
	}

	@Override
	public Collection<String> getPermissions() {
		// Only users holding read permission on keyRotation are listed as allowed to see the
		// entry.
		return Arrays.asList(PermissionUtils.getReadPermission("keyRotation"));
	}

	@Override
	public String getIcon() {
		return "fa-clock-rotate-left";
	}

	@Override
	public Integer weight() {
		return 0;
	}

}
