/*
 * Fetches a Stripe customer by id, with the API key supplied per request through RequestOptions
 * instead of a global setting.
 */
package com.elvevik.plugins.orders;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.net.RequestOptions;

public class StripeUtils {

	public static Customer getCustomer(String customerId, String apikey) throws StripeException {
		RequestOptions options = RequestOptions.builder()
				  .setApiKey(apikey)
				  .build();
		return Customer.retrieve(customerId, options);
	}
	
}
