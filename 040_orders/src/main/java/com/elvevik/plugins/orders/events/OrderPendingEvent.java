/*
 * Event raised with an Order under the key "order.pending" and the "orders" argument, storing the
 * order in a field exposed through getObject and setObject.
 */
package com.elvevik.plugins.orders.events;

import com.elvevik.api.events.ObjectEvent;
import com.elvevik.plugins.orders.Order;

public class OrderPendingEvent extends ObjectEvent<Order> {

	public static final String EVENT_KEY = "order.pending";
	
	private static final long serialVersionUID = 6510623824646932421L;
	
	private Order order;
	
	public OrderPendingEvent() {
		
	}
	
	public OrderPendingEvent(Order order) {
		super(EVENT_KEY, "orders");
		this.order = order;
	}
	
	/**
	 * Passes the error on to the base event along with the key.
	 */
	public OrderPendingEvent(Order order, Throwable e) {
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
