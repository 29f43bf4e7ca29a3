/*
 * Adds a system configuration page entry for the singleton entity, deriving the key, bundle and
 * path from its one resource key so they stay aligned.
 */
package com.elvevik.plugins.sfx.server.ui;

import com.elvevik.api.config.ConfigurationPageItem;
import com.elvevik.plugins.sfx.server.ExtendedStripeConfiguration;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class SfxConfigurationMenu implements ConfigurationPageItem {

	
	@Override
	public String getResourceKey() {
		return ExtendedStripeConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getBundle() {
		return ExtendedStripeConfiguration.RESOURCE_KEY;
	}


	@Override
	public String getPath() {
		// Produces /app/ui/config/ followed by the resource key.
		return String.format("/app/ui/config/%s", ExtendedStripeConfiguration.RESOURCE_KEY);
	}

	@Override
	public Collection<String> getPermissions() {
		// Lists tenant.read as the only permission; Arrays.asList returns a fixed-size list.
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-shield";
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean isSystem() {
		return true;
	}

}
