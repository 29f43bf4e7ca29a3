/*
 * Pluggable check that replaces the service's expiry-based hasActiveSubscription once it is set.
 */
package com.elvevik.plugins.subscriptions;

@FunctionalInterface
public interface ActiveSubscriptionProcessor {

	boolean hasActiveSubscription();
	
}
