/*
 * Adapts the generic customer iterator to licenses by telling it how to reach each license's
 * customer, which is read from the license's own customer field.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.email.CustomerIterator;

import java.util.Iterator;

public class CustomerLicenseIterator extends CustomerIterator<License> {

	public CustomerLicenseIterator(Iterator<License> objects) {
		super(objects);
	}

	@Override
	protected Customer getCustomer(License obj) {
		return obj.getCustomer();
	}

}
