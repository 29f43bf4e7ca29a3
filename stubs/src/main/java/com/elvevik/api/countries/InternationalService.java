/*
 * Stand-in for the platform that loads these plug-ins: country names by ISO code (from the JDK).
 */
package com.elvevik.api.countries;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class InternationalService {

	/**
	 * The English name of the country, else the code as given.
	 */
	public String getCountryName(String code) {
		if (StringUtils.isBlank(code)) {
			return code;
		}
		var name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
		return StringUtils.defaultIfBlank(name, code);
	}
}
