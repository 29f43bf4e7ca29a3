/*
 * Stand-in for the maker's SSH library (com.sshtools.common.permissions): the user may not do this
 * over SSH.
 */
package com.sshtools.common.permissions;

public class PermissionDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}
}
