/*
 * Adds a system configuration page entry for callback settings, found as a PF4J extension. Its
 * resource key and bundle share one name, its path ends with that name, and it declares
 * callbackConfiguration.read as its permission.
 */
package com.elvevik.plugins.proxy.basic.menus;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class CallbackConfigurationMenu implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "callbackConfiguration";
	}

	@Override
	public String getBundle() {
		return "callbackConfiguration";
	}

	@Override
	public String getPath() {
		return "/app/ui/config/callbackConfiguration";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("callbackConfiguration.read");
	}

	@Override
	public String getIcon() {
		return "fa-headset";
	}

	@Override
    public Integer weight() {
    	// 99999 is the largest weight of these menus, above 9999 and 9997.
    	return 99999;
    }

	@Override
	public boolean isSystem() {
		return true;
	}

}
