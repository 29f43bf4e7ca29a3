/*
 * Event raised with an Order under the key "order.cancelled" and the "orders" argument; the order
 * sits in a local field that getObject and setObject share.
 */
package com.elvevik.plugins.orders.events;

import com.elvevik.api.events.ObjectEvent;
import com.elvevik.plugins.orders.Order;

public class OrderCancelledEvent extends ObjectEvent<Order> {

	public static final String EVENT_KEY = "order.cancelled";
	
	private static final long serialVersionUID = 6510623824646932421L;
	
	private Order order;
	
	/**
	 * Leaves the order null and calls no keyed super constructor, so setObject must supply the
	 * order.
	 */
	public OrderCancelledEvent() {
		
	}
	
	public OrderCancelledEvent(Order order) {
		super(EVENT_KEY, "orders");
		this.order = order;
	}
	
	/**
	 * Same as above, but also hands the error to the base event.
	 */
	public OrderCancelledEvent(Order order, Throwable e) {
		super(EVENT_KEY, "orders", e);
		this.order = order;
	}

	@Override
	public Order getObject() {
		return order;
	}
	
	@Override
	public void setObject(Order order) {
		this.order = order;
	}

}
