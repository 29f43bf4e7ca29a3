/*
 * Contributes, as a pf4j extension, an application menu entry that opens the product subscription
 * search page for users holding tenant.read. Its label key and bundle derive from
 * ProductSubscription.RESOURCE_KEY, and it sits under the parent menu item whose UUID it returns.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class ProductSubscriptionMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return ProductSubscription.RESOURCE_KEY + ".names";
	}

	@Override
	public String getBundle() {
		return ProductSubscription.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/search/productSubscription";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-credit-card";
	}

	@Override
	public String getParent() {
		return "7dc19db3-0547-451f-8f7b-cf5c3e147c97";
	}

	@Override
	public String getUuid() {
		return "ae73db46-046e-4a36-bb8a-59bc1e7f8fc1";
	}

	@Override
	public Integer weight() {
		return 999999;
	}

}
