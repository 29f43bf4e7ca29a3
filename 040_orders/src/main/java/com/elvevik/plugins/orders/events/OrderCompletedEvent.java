/*
 * Event carrying a completed Order under the key "order.completed", with a flag that tells
 * listeners whether emails should go out. Unlike the cancelled and pending events, it is marked
 * @AuditedObject.
 */
package com.elvevik.plugins.orders.events;

import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.plugins.orders.Order;

@AuditedObject
public class OrderCompletedEvent extends ObjectEvent<Order> {

	public static final String EVENT_KEY = "order.completed";
	
	private static final long serialVersionUID = 6510623824646932421L;
	
	private Order order;
	private boolean sendEmails;
	
	public OrderCompletedEvent() {
		
	}
	
	public OrderCompletedEvent(Order order, boolean sendEmails) {
		super(EVENT_KEY, "orders");
		this.order = order;
		this.sendEmails = sendEmails;
	}
	
	/**
	 * The error variant never sets sendEmails, so it stays false.
	 */
	public OrderCompletedEvent(Order order, Throwable e) {
		super(EVENT_KEY, "orders", e);
		this.order = order;
	}

	@Override
	public Order getObject() {
		return order;
	}
	
	/**
	 * Set only by the two-argument constructor and read-only afterwards.
	 */
	public boolean isSendEmails() {
		return sendEmails;
	}
	
	@Override
	public void setObject(Order order) {
		this.order = order;
	}

}
