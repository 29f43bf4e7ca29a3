/*
 * Each checkout plugin supplies a unique name, session creation, a webhook secret, event handling
 * and a return page.
 */
package com.elvevik.plugins.stripe;

import com.elvevik.api.ui.Page;
import com.stripe.model.Event;
import com.stripe.model.checkout.Session;

import org.pf4j.ExtensionPoint;

public interface CheckoutProvider extends ExtensionPoint {

	String getName();
	Session createSession();
	String getSignatureSecret();
	void webhook(Event event);
	Class<? extends Page> getControllingPage();
	
}
