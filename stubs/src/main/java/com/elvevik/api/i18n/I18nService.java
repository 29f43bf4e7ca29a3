/*
 * Stand-in for the platform that loads these plug-ins: messages from the resource bundles
 * i18n/<bundle>.properties on the classpath, else those added by code (I18N); a missing bundle or
 * key gives the key.
 */
package com.elvevik.api.i18n;

import com.elvevik.api.app.I18N;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class I18nService {

	public String format(String bundle, Locale locale, String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle("i18n/" + bundle, locale, getClass().getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			pattern = I18N.getI18n(locale, bundle, key);
			if (pattern == null) {
				return key;
			}
		}
		return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
	}
}
