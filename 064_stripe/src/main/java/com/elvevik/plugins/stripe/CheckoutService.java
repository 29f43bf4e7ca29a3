/*
 * Resolves a CheckoutProvider by the name it reports.
 */
package com.elvevik.plugins.stripe;

public interface CheckoutService {

	String BUNDLE = "checkoutService";
	
	CheckoutProvider getProvider(String name);
	
}
