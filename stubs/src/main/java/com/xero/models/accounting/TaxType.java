/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): tax rates.
 */
package com.xero.models.accounting;

public enum TaxType {
	OUTPUT2, ZERORATEDOUTPUT, NONE
}
