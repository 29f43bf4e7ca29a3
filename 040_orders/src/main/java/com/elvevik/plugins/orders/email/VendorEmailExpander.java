package com.elvevik.plugins.orders.email;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.email.EmailRecipientExpander;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.utils.Utils;

import java.util.Collections;
import java.util.Iterator;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class VendorEmailExpander implements EmailRecipientExpander {

	/**
	 * Shared by all instances; used only to report failed expansions.
	 */
	static Logger log = LoggerFactory.getLogger(VendorEmailExpander.class);

	@Autowired
	private TenantAwareObjectDatabase<Vendor> vendorDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Order> orderDatabase;
	
	@Override
	public boolean isExpanding(String email) {
		/** This expander resolves the placeholder x@customers.vendor where x is a vendor name, but not "all" */
		return email.toLowerCase().endsWith("@customers.vendor") && !email.toLowerCase().equals("all@customers.vendor");
	}

	@Override
	public Iterator<RecipientHolder> iterateUsers(String email) {
		
		String vendorName = Utils.before(email, "@").replace("+", " ");
		
		try {
			Vendor vendor = vendorDatabase.get(Vendor.class, SearchField.eq("name", vendorName));
			// Only orders of this vendor in state COMPLETED with a total above 0.0 count, so
			// zero-total orders add no recipients.
			Iterable<Order> orders = orderDatabase.list(Order.class, SearchField.eq("vendor.uuid", vendor.getUuid()), SearchField.eq("state", OrderState.COMPLETED.name()), SearchField.gt("total", 0.0d));
			return new CustomerOrderIterator(orders.iterator());
		} catch(Throwable t) {
			// Any failure, such as no vendor with that name, is logged and gives no recipients
			// instead of propagating.
			log.error("Failed to resolve recipients for {}", email, t);
			return Collections.emptyIterator();
		}
	}

}
