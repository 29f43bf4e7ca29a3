/*
 * Declares a system configuration page entry, discovered by PF4J as an extension, that links the
 * callback credentials UI path with its bundle, resource key, icon, permission and weight.
 */
package com.elvevik.plugins.supportcallback.menus;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class CallbackCredentialsMenu implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "callbackCredentials.names";
	}

	@Override
	public String getBundle() {
		return "callbackCredentials";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/callbackCredentials";
	}

	@Override
	public Collection<String> getPermissions() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove permissions
		// from it.
		return Arrays.asList("callbackCredentials.read");
	}

	@Override
	public String getIcon() {
		return "fa-id-card";
	}

	@Override
	public Integer weight() {
		return 99999;
	}

	@Override
	public boolean isSystem() {
		return true;
	}

}
