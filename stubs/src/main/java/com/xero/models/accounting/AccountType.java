/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): the types of ledger account.
 */
package com.xero.models.accounting;

public enum AccountType {
	BANK, CURRENT, EXPENSE, REVENUE, SALES
}
