/*
 * Stand-in for the platform that loads these plug-ins: an object could not be read, checked or
 * saved. The bundle form takes its message from the bundle (the key where there is none).
 */
package com.elvevik.api.entity;

import com.elvevik.api.app.App;
import com.elvevik.api.i18n.I18nService;

import java.util.Locale;

public class ObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectException(String message) {
		super(message);
	}

	public ObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ObjectException(String bundle, String key, Object... args) {
		super(App.context() == null ? key : App.bean(I18nService.class).format(bundle, Locale.getDefault(), key, args));
	}
}
