/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): whether line amounts include tax.
 */
package com.xero.models.accounting;

public enum LineAmountTypes {
	EXCLUSIVE, INCLUSIVE, NOTAX
}
