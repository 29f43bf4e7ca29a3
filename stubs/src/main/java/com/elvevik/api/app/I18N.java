/*
 * Stand-in for the platform that loads these plug-ins: messages added by code at run time, by
 * locale, bundle and key; I18nService finds them where its bundles hold no such key.
 */
package com.elvevik.api.app;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class I18N {

	private static final Map<String, String> added = new ConcurrentHashMap<>();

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
