/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.elvevik.plugins.windows.users;

public class PowershellException extends RuntimeException {

	private static final long serialVersionUID = -5000829912369419473L;

	public PowershellException(String msg) {
		super(msg);
	}
}
