/*
 * Stand-in for the platform that loads these plug-ins: names of countries, by ISO code.
 */
package com.elvevik.api.countries;

import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class InternationalService {

	public String getCountryName(String code) {
		return new Locale("", code).getDisplayCountry(Locale.getDefault());
	}
}
