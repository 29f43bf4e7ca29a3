/*
 * Serves the complete-order/{uuid} page for a signed-in user. onCreate builds an
 * OrderCompletionForm from an order and turns it into the AbstractObject that getObject returns.
 * The order comes from the object service's stash when one is there, after it has been saved;
 * otherwise it is loaded by the uuid field. getObject therefore yields null until onCreate has
 * run.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.ObjectPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;
import java.util.Objects;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "complete-order/{uuid}")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class OrderCompletionPage extends AuthenticatedPage implements ObjectPage {

	@Override
	public String getUri() {
		// Matches the first path segment of the RequestPage path.
		return "complete-order";
	}
	
	String uuid;
	AbstractObject object;

	@Autowired
	private OrderService orderService;
	
	@Autowired
	private ObjectService objectService;

	@Override
	public void onCreate() throws FileNotFoundException {
		super.onCreate();
		
		OrderCompletionForm form = new OrderCompletionForm();
		
		Order order = objectService.peekStash("orders", Order.class);
		// A stashed order is saved before use, so the form's orderUUID and other values come from
		// the saved object. uuid is read only when the stash holds no order.
		if(Objects.nonNull(order)) {
			orderService.saveOrUpdate(order);
		} else {
			order = orderService.getObjectByUUID(uuid);
		}
		
		form.setCustomer(order.getCustomer().getName());
		// Reseller is set only for reseller orders and stays null otherwise, which pairs with the
		// form's OPTIONAL renderer for that field.
		if(order.isResellerOrder()) {
			form.setReseller(order.getReseller().getName());
		}
		
		form.setEffectiveDate(order.getEffectiveDate());
		form.setOrderReference(order.getOrderReference());
		form.setTotal(order.getTotal());
		form.setOrderUUID(order.getUuid());
		form.setInvoiceEmailAddresses(order.getChargingCustomer().getInvoiceEmails());
		
		object = objectService.toAbstractObject(form);
	}

	@Override
	public AbstractObject getObject() {
		return object;
	}
}
