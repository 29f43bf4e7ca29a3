/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): a currency by its ISO code.
 */
package com.xero.models.accounting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Currency;

public final class CurrencyCode {

	private final String value;

	private CurrencyCode(String value) {
		this.value = value;
	}

	/**
	 * @throws IllegalArgumentException where the code is no ISO 4217 currency
	 */
	@JsonCreator
	public static CurrencyCode fromValue(String value) {
		return new CurrencyCode(Currency.getInstance(value).getCurrencyCode());
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
