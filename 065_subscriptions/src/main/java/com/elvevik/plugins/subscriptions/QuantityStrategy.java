/*
 * Lists quantity strategies; its only constant is METERED.
 */
package com.elvevik.plugins.subscriptions;

public enum QuantityStrategy {
	METERED
}
