/*
 * Adds, as a pf4j extension, a system configuration page entry for the Stripe settings, linking to
 * the stripeConfiguration system page and requiring tenant.read.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.config.ConfigurationPageItem;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class StripeMenu implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		// Same value as StripeConfiguration.RESOURCE_KEY but written out as a literal, so the two
		// must be changed together.
		return "stripeConfiguration";
	}

	@Override
	public String getBundle() {
		return StripeConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/system/stripeConfiguration";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-cc-stripe";
	}

	@Override
	public String getIconGroup() {
		return "fa-brands";
	}

	@Override
	public boolean isSystem() {
		return true;
	}

	@Override
	public Integer weight() {
		return 999999;
	}



}
