/*
 * Stand-in for the platform that loads these plug-ins: the location of an IP address as the
 * geolocation service gives it (its country and currency).
 */
package com.elvevik.api.json;

public class IStackLocation {

	public record Currency(String code) {

		public String getCode() {
			return code;
		}
	}

	private Currency currency;
	private String country_code;

	/**
	 * The ISO 3166 code of the country.
	 */
	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
}
