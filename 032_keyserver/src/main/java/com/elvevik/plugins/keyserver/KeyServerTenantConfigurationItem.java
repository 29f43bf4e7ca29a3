/*
 * Registers the per-tenant configuration page for the tenant key server settings. Unlike the
 * system page, it requires a permission built from the resource key, keyserverTenantConfig.read.
 * isSystem is false, and the path sits under config rather than system.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class KeyServerTenantConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return KeyServerTenantConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getBundle() {
		return KeyServerTenantConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/config/keyserverTenantConfig";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList(KeyServerTenantConfiguration.RESOURCE_KEY + ".read");
	}

	@Override
	public String getIcon() {
		return "fa-shield-keyhole";
	}
	
	@Override
	public String getIconGroup() {
		return "fa-solid";
	}

	@Override
	public Integer weight() {
		return 999999;
	}

	@Override
	public boolean isSystem() {
		return false;
	}

}
