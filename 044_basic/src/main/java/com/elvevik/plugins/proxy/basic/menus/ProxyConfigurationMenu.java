/*
 * Adds a system configuration page entry for proxy settings as a PF4J extension. It uses
 * proxyConfig as resource key, bundle and path suffix, and declares proxyConfig.read as its
 * permission.
 */
package com.elvevik.plugins.proxy.basic.menus;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class ProxyConfigurationMenu implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "proxyConfig";
	}

	@Override
	public boolean isSystem() {
		return true;
	}

	@Override
	public String getBundle() {
		return "proxyConfig";
	}

	@Override
	public String getPath() {
		return "/app/ui/config/proxyConfig";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("proxyConfig.read");
	}

	@Override
	public String getIcon() {
		return "fa-globe";
	}

	@Override
    public Integer weight() {
    	// This lies between the devices menu at 9997 and callback configuration at 99999.
    	return 9999;
    }

}
