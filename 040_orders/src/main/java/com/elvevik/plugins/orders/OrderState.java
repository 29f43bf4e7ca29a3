/*
 * Lists every lifecycle state an order can be in.
 */
package com.elvevik.plugins.orders;

public enum OrderState {
	DRAFT, CHECKOUT, QUOTED, PENDING, COMPLETED, CANCELLED, SUPERCEEDED, RENEWAL
}
