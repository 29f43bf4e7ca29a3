/*
 * Base for HTML pages tied to an order's vendor: the vendor comes from the order stashed under
 * "orders", or, if none is stashed, from the order whose UUID the subclass returns.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.Vendor;

import java.util.Objects;

public abstract class VendorPage extends HtmlPage {

	protected Vendor getVendor() {
		Order order = ApplicationServiceImpl.getInstance().getBean(ObjectService.class).peekStash("orders", Order.class);
		if(Objects.isNull(order)) {
			order = ApplicationServiceImpl.getInstance().getBean(OrderService.class).getObjectByUUID(getUuid());
			return order.getVendor();
		}
		return order.getVendor();
	}

	/**
	 * Consulted only when no order is stashed.
	 */
	public abstract String getUuid();
}
