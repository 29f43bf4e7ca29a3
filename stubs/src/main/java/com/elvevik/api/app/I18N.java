/*
 * Stand-in for the platform that loads these plug-ins: static access to the messages of the
 * bundles i18n/<bundle>.properties (I18nService), or an exception where the bundle lacks one.
 */
package com.elvevik.api.app;

import com.elvevik.api.i18n.I18nService;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

	public static String getResourceOrException(Locale locale, String bundle, String key) throws MissingResourceException {
		return ResourceBundle.getBundle("i18n/" + bundle, locale, I18N.class.getClassLoader()).getString(key);
	}

	public static String getResource(String bundle, String key, Object... args) {
		return App.bean(I18nService.class).format(bundle, Locale.getDefault(), key, args);
	}
}
