/*
 * Stand-in for the platform that loads these plug-ins: the texts of the message bundles, in the
 * default locale.
 */
package com.elvevik.api.app;

import com.elvevik.api.i18n.I18nService;

import java.util.Locale;

public class I18N {

	public static String getResource(String bundle, String key, Object... args) {
		return App.bean(I18nService.class).format(bundle, Locale.getDefault(), key, args);
	}
}
