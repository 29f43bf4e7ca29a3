/*
 * Billing terms a ProductSubscription can have, with MONTHLY as its field default.
 */
package com.elvevik.plugins.subscriptions;

public enum SubscriptionTerm {
	MONTHLY,
	ANNUAL
}
