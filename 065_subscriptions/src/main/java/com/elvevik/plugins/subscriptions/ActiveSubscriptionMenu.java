/*
 * Plugin menu entry that opens the search page for active subscription records. It is shown to
 * users holding tenant.read and sits under a fixed parent entry.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class ActiveSubscriptionMenu implements ApplicationMenu {

	
	@Override
	public String getI18n() {
		return "activeSubscription.names";
	}

	@Override
	public String getBundle() {
		return ActiveSubscription.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/search/activeSubscription";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList(new String[] { "tenant.read" });
	}
	
	@Override
	public String getIcon() {
		return "fa-abacus";
	}

	@Override
	public String getParent() {
		// Fixed uuid of the parent menu entry this item is placed beneath.
		return "7dc19db3-0547-451f-8f7b-cf5c3e147c97";
	}

	@Override
	public String getUuid() {
		// Fixed uuid that identifies this menu entry.
		return "624d8f00-93aa-459d-9702-e552ae07830b";
	}
	@Override
	public Integer weight() {
		return 999999;
	}
}
