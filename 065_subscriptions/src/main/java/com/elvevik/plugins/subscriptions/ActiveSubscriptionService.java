/*
 * Contract for tenant subscription state: lookup and caching of each tenant's record, and handlers
 * for Stripe subscription events that change expiry and product. It also covers usage reporting
 * against metered prices, owner notification emails and trial queries.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.tenant.Tenant;
import com.stripe.exception.StripeException;
import com.stripe.model.Subscription;

import java.util.Date;

public interface ActiveSubscriptionService {

	boolean hasActiveSubscription();
	
	ActiveSubscription getActiveSubscription();
	
	void deleteSubscription(Subscription subscription) throws StripeException;

	void expireSubscription(Subscription subscription) throws StripeException;

	void startSubscription(Subscription subscription) throws StripeException;

	void updateSubscription(Subscription subscription) throws StripeException;

	void saveObject(ActiveSubscription subs);

	void reportUsage(Tenant tenant, long val, Date timestamp, String priceId, boolean increment);

	void notifyPaymentRequired(Subscription subscription);

	void notifyInvoiceFailure(Subscription subscription);

	void sendSubscriptionEmail(String uuid, ActiveSubscription subs);

	Iterable<ActiveSubscription> getExpiredTrials();
	
	/**
	 * Once a processor is set, hasActiveSubscription defers to it instead of the stored expiry.
	 */
	void setProcessor(ActiveSubscriptionProcessor processor);
	
	ActiveSubscription getActiveSubscription(Tenant tenant);

	/**
	 * Trial records, meaning those with no Stripe id, whose expiry equals the given date.
	 */
	Iterable<ActiveSubscription> getExpiringTrials(Date on);

	boolean isActive(ActiveSubscription subs);


}
