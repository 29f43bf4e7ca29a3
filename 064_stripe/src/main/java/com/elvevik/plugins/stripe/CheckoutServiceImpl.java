/*
 * Finds the CheckoutProvider bean whose getName exactly equals the requested name.
 */
package com.elvevik.plugins.stripe;

import com.elvevik.api.app.ApplicationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckoutServiceImpl implements CheckoutService  {

	@Autowired
	private ApplicationService applicationService;

	@Override
	public CheckoutProvider getProvider(String provider) {
		// Beans are checked in order and the first match wins. With no match,
		// IllegalStateException is thrown rather than returning null.
		for(var tmp : applicationService.getBeans(CheckoutProvider.class)) {
			if(tmp.getName().equals(provider)) {
				return tmp;
			}
		}
		throw new IllegalStateException(String.format("No provider for %s", provider));
	}
	
}
