/*
 * Plugin menu entry that links to the subscribe page. It is hidden for the system tenant and
 * offered only to users holding the manage.subscription permission that the subscription service
 * registers for every tenant.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MySubscriptionMenu implements ApplicationMenu {

	/**
	 * Public uuid that getUuid returns, so this entry can be referred to from other code.
	 */
	public static final String UUID = "941c5f66-6095-42b6-bba4-6f9e3a5e2ef1";

	@Autowired
	private TenantService tenantService;
	
	@Override
	public boolean isVisible() {
		// Checks the tenant of the current request each time visibility is asked.
		return !tenantService.getCurrentTenant().isSystem();
	}
	
	@Override
	public String getI18n() {
		return "subscribe.name";
	}

	@Override
	public String getBundle() {
		return "productSubscription";
	}

	@Override
	public String getPath() {
		return "/app/ui/subscribe";
	}

	@Override
	public Collection<String> getPermissions() {
		// Uses the same constant the service registers, so the two permission names cannot drift
		// apart.
		return Arrays.asList(new String[] { ActiveSubscriptionServiceImpl.MANAGE_SUBSCRIPTION });
	}
	
	@Override
	public String getIcon() {
		return "fa-dollar";
	}

	@Override
	public String getParent() {
		// Fixed uuid of the parent menu entry this item is placed beneath.
		return "a6355638-3ff9-4213-81e4-d193282d84bf";
	}

	@Override
	public String getUuid() {
		return UUID;
	}
	@Override
	public Integer weight() {
		return 9999999;
	}
}
