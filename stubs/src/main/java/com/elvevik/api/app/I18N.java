/*
 * Stand-in for the platform that loads these plug-ins: a message of a bundle
 * i18n/<bundle>.properties, or an exception where the bundle lacks it.
 */
package com.elvevik.api.app;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

	public static String getResourceOrException(Locale locale, String bundle, String key) throws MissingResourceException {
		return ResourceBundle.getBundle("i18n/" + bundle, locale, I18N.class.getClassLoader()).getString(key);
	}
}
