/*
 * Dashboard widget that summarises the tenant's subscription. It reuses
 * MySubscription.renderInformation with smaller h5 headings and adds a button linking to the full
 * subscription page. The widget is only offered to administrators of non-system tenants.
 */
package com.elvevik.plugins.subscriptions.ui;

import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.plugins.subscriptions.StripeConfiguration;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MySubscriptionWidget implements DashboardWidget {
	
	@Autowired
	private ActiveSubscriptionService subscriptionService; 
	
	@Autowired
	private PermissionService permissionService; 

	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;
	

	@Override
	public String getIcon() {
		return "fa-credit-card";
	}

	@Override
	public String getBundle() {
		return "activeSubscription";
	}

	@Override
	public String getName() {
		return "mySubscription";
	}
	
	@Override
	public void renderWidget(Document document, Element element) {
		ActiveSubscription subs = subscriptionService.getActiveSubscription();

		StripeConfiguration stripe = stripeConfig.getObject(StripeConfiguration.class);
		
		// The same rendering as the subscription page, with smaller h5 headings to suit a
		// dashboard tile.
		MySubscription.renderInformation(element, subscriptionService.isActive(subs), subs, "h5", stripe);
		
		element.appendChild(Html.div("col-12") 
			    .appendChild(new Element("a")
			    		.attr("href", "/app/ui/subscribe")
			    		.addClass("btn btn-success")
			    		.appendChild(Html.i("fa-solid", "fa-credit-card", "me-1"))
			    		.appendChild(Html.i18n("activeSubscription","manage.text"))));
	}

	@Override
	public Integer weight() {
		return 0;
	}
	
	/**
	 * Returns true only for an administrator whose current tenant is not the system tenant. A
	 * failed administrator check ends in the catch and hides the widget.
	 */
	@Override
	public boolean wantsDisplay() {
		try {
			permissionService.assertAdministrator();
			return !tenantService.getCurrentTenant().isSystem();
		} catch(AccessDeniedException ade) {
			return false;
		}
	}
}
