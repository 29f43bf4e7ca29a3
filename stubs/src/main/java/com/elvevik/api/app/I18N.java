/*
 * Stand-in for the platform that loads these plug-ins: static access to the messages of the
 * bundles i18n/<bundle>.properties (I18nService), or an exception where the bundle lacks one;
 * and messages added by code at run time, by locale, bundle and key, which I18nService finds
 * where its bundles hold no such key.
 */
package com.elvevik.api.app;

import com.elvevik.api.i18n.I18nService;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class I18N {

	private static final Map<String, String> added = new ConcurrentHashMap<>();

	public static String getResourceOrException(Locale locale, String bundle, String key) throws MissingResourceException {
		return ResourceBundle.getBundle("i18n/" + bundle, locale, I18N.class.getClassLoader()).getString(key);
	}

	public static String getResource(String bundle, String key, Object... args) {
		return App.bean(I18nService.class).format(bundle, Locale.getDefault(), key, args);
	}

	private static String id(Locale locale, String bundle, String key) {
		return locale + "/" + bundle + "/" + key;
	}

	public static void addI18n(Locale locale, String bundle, String key, String value) {
		if (value == null) {
			added.remove(id(locale, bundle, key));
		} else {
			added.put(id(locale, bundle, key), value);
		}
	}

	/**
	 * The message added under that locale (or the default locale), bundle and key, or null.
	 */
	public static String getI18n(Locale locale, String bundle, String key) {
		var value = added.get(id(locale, bundle, key));
		return value != null ? value : added.get(id(Locale.getDefault(), bundle, key));
	}
}
