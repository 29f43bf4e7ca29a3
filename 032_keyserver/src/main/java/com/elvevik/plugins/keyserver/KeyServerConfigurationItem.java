/*
 * Registers the system settings page for the key server configuration. It maps the shared resource
 * key to the page path and requires the tenant.read permission to see the page. isSystem returns
 * true, and the weight is the ordering value this item hands to the platform.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class KeyServerConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return KeyServerConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getBundle() {
		return KeyServerConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/system/keyserverConfig";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-shield";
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
		return true;
	}

}
