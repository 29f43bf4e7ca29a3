/*
 * Stand-in for the platform that loads these plug-ins: the location of an IP address as the
 * geolocation service gives it (its currency).
 */
package com.elvevik.api.json;

public class IStackLocation {

	public record Currency(String code) {

		public String getCode() {
			return code;
		}
	}

	private Currency currency;

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
}
