/*
 * Recipient iterator over orders that uses each order's customer, so many orders from one customer
 * produce its accounts once.
 */
package com.elvevik.plugins.orders.email;

import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.Order;

import java.util.Iterator;

public class CustomerOrderIterator extends CustomerIterator<Order> {

	public CustomerOrderIterator(Iterator<Order> objects) {
		super(objects);
	}

	@Override
	protected Customer getCustomer(Order obj) {
		return obj.getCustomer();	
	}
	
}
