/*
 * Stand-in for the platform that loads these plug-ins: a posted form fails a field's check.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectException;

public class ValidationException extends ObjectException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	/**
	 * The failure told by the message of that key in the bundle.
	 */
	public ValidationException(String bundle, String key) {
		super(com.elvevik.api.app.App.bean(com.elvevik.api.i18n.I18nService.class).format(bundle,
				java.util.Locale.getDefault(), key));
	}

	public ValidationException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
