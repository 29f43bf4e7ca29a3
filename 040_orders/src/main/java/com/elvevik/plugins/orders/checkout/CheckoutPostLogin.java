/*
 * Runs after customer authentication to attach the logged-in CRM user's customer to the order and
 * move on. beforeProcess stashes the current user and takes the order from the stash when its UUID
 * matches the path, or else loads it by UUID. Every normal path ends in a UriRedirect. A user
 * without a customer goes to the customer wizard with the order stashed. Otherwise the order gets
 * that customer, is saved, and the browser goes to checkout-review for the same UUID.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Objects;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "customer-post-login/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class CheckoutPostLogin extends AuthenticatedPage {

	private String uuid;

	@Autowired
	private ObjectService objectService;

	@Autowired
	private OrderService orderService;

	public String getUri() {
		return "customer-post-login";
	}

	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		// The cast requires the authenticated user to be a CRMUser, and any other User type raises
		// ClassCastException here.
		CRMUser user = (CRMUser) getCurrentUser();
		objectService.stashObject(user);
		
		Order order = objectService.fromStash("orders", Order.class);
		// A stale stash entry is ignored: if the stash holds order A while the path holds B, order
		// B is loaded instead.
		if(Objects.isNull(order) || !order.getUuid().equals(uuid)) {
			order = orderService.getObjectByUUID(uuid);
		}
		
		if(Objects.isNull(user.getCustomer())) {
			objectService.stashObject(order);
			throw new UriRedirect("/app/ui/wizards/customer");
		} else {
			// Saving here means that CheckoutReview, which reloads by UUID when its stash does not
			// match, sees the customer.
			order.setCustomer(user.getCustomer());
			orderService.saveOrUpdate(order);
			
			throw new UriRedirect("/app/ui/checkout-review/" + uuid);
		}

	}
}
